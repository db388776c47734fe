package com.zalvazo.imageviewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

// Plays the GIF whose path ImageDetailActivity passes under MessageExtra.
public class GIFPlayer extends Activity {

	final String MessageExtra = "com.zalvazo.aa_image_viewer.MESSAGE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new GIFView(this, Movie.decodeFile(getIntent().getStringExtra(MessageExtra))));
	}

	static class GIFView extends View {
		private final Movie movie;

		GIFView(Context context, Movie movie) {
			super(context);
			this.movie = movie;
			setBackgroundColor(Color.BLACK);
			// Movie does not draw on a hardware canvas on older releases
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (movie == null || movie.width() <= 0 || movie.height() <= 0) return;
			int duration = movie.duration();
			movie.setTime(duration > 0 ? (int) (SystemClock.uptimeMillis() % duration) : 0);
			float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
			canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
			canvas.scale(scale, scale);
			movie.draw(canvas, 0, 0);
			invalidate();
		}
	}
}
