/*
 * Shows the GIF at the passed path full screen on black. Below API 28, GIFView draws a Movie,
 * picking the frame from the clock and redrawing itself. From API 28, an ImageDecoder drawable in
 * an ImageView animates on its own.
 */
package com.zalvazo.imageviewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

// Plays the GIF whose path ImageDetailActivity passes under MessageExtra.
public class GIFPlayer extends Activity {

	final String MessageExtra = "com.zalvazo.aa_image_viewer.MESSAGE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra(MessageExtra);
		if (Build.VERSION.SDK_INT < 28) {
			setContentView(new GIFView(this, Movie.decodeFile(path)));
			return;
		}
		// Movie is deprecated from API 28; its replacement decodes and runs the animation itself
		ImageView view = new ImageView(this);
		view.setBackgroundColor(Color.BLACK);
		try {
			Drawable gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(path)));
			view.setImageDrawable(gif);
			if (gif instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) gif).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setContentView(view);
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
			// A file that Movie can't decode gives null, which leaves just the black background.
			if (movie == null || movie.width() <= 0 || movie.height() <= 0) return;
			int duration = movie.duration();
			// Uptime modulo the length loops playback: 4000 ms into a 1500 ms GIF shows its 1000
			// ms frame.
			movie.setTime(duration > 0 ? (int) (SystemClock.uptimeMillis() % duration) : 0);
			// The smaller ratio fits and centres the GIF: 200x100 in a 1080x1920 view scales by
			// 5.4 and sits 690 down.
			float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
			canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
			canvas.scale(scale, scale);
			movie.draw(canvas, 0, 0);
			// Requesting the next draw at once keeps the animation running.
			invalidate();
		}
	}
}
