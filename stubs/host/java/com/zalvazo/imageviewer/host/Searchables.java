// Stands in for the system's search manager, whose searchable lookup Robolectric answers with null:
// an activity's searchable is read from the "android.app.searchable" xml of the activity that its
// "android.app.default_searchable" names, or of itself. Host code; not part of the app.
package com.zalvazo.imageviewer.host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

@Implements(SearchManager.class)
public class Searchables {
	@Implementation
	protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		Bundle meta = pm.getActivityInfo(component, PackageManager.GET_META_DATA).metaData;
		ComponentName searchable = new ComponentName(context, meta.getString("android.app.default_searchable", component.getClassName()));
		Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
		parse.setAccessible(true);
		return (SearchableInfo) parse.invoke(null, context,
				pm.getActivityInfo(searchable, PackageManager.GET_META_DATA).loadXmlMetaData(pm, "android.app.searchable"), searchable);
	}
}
