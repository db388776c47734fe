/*
 * Checks AA's resampling and edits on tiny bitmaps, against exact or traced pixel values. zoom
 * sets AA's static transform and clip fields, fills the destination with MARK and calls applyZoom.
 * AA keeps mode, rotation, crop, colour space and edit points in static fields, so reset restores
 * them before every test.
 */
package com.zalvazo.imageviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules AA's callers rest on: filtering, geometry and the edits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AAEngineTest {

	/**
	 * A destination pixel that is still MARK was never written, and a MARK source pixel can be
	 * followed through a turn.
	 */
	static final int B = Color.BLACK, W = Color.WHITE, MARK = 0xff123456;

	@Before
	public void reset() {
		AA.zoomMode = 0;
		AA.rotation = 0;
		AA.cropX = AA.cropY = 0;
		ImageDetailActivity.linearColorSpace = false;
		AA.ResetNormalize();
	}

	static Bitmap bitmap(int w, int h, int... px) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(px, 0, w, 0, 0, w, h);
		return b;
	}

	static int[] pixels(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	/** Renders src scaled to wp x hp into a MARK-filled dstW x dstH bitmap, outW x outH, rows of rowW, at most rows. */
	static Bitmap zoom(Bitmap src, float wp, float hp, int outW, int outH, int rowW, int rows, int dstW, int dstH, int channel) {
		AA.transformWidth = wp;
		AA.transformHeight = hp;
		AA.clipWidth = rowW;
		AA.clipHeight = rows;
		Bitmap dst = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
		dst.eraseColor(MARK);
		AA.applyZoom(dst, src, src.getWidth(), src.getHeight(), outW, outH, 1f, channel);
		return dst;
	}

	static int[] zoom(Bitmap src, int w, int h) {
		// Output, clip and bitmap are all w x h, so every pixel is written.
		return pixels(zoom(src, w, h, w, h, w, h, w, h, 3));
	}

	static int grey(int v) {
		return Color.rgb(v, v, v);
	}

	@Test
	public void shrinkAveragesEveryPixelInSrgbOrLinearLight() {
		int[] board = new int[64];
		for (int i = 0; i < 64; i++)
			board[i] = (i / 8 + i % 8) % 2 == 0 ? B : W;
		for (int p : zoom(bitmap(8, 8, board), 4, 4))
			assertEquals(127.5, Color.red(p), 1);
		Bitmap edge = bitmap(6, 1, B, B, B, W, W, W);
		// Shrinking by 2 boxes source pixels 2 and 3 into the middle output: (0 + 255) / 2 =
		// 127.5, rounded to 128.
		assertArrayEquals(new int[] { B, grey(128), W }, zoom(edge, 3, 1));
		ImageDetailActivity.linearColorSpace = true;
		// In linear light that mean is 0.5, which sRGB-encodes to 188.
		assertArrayEquals(new int[] { B, grey(188), W }, zoom(edge, 3, 1));
	}

	@Test
	public void rotatesClockwise() {
		Bitmap src = bitmap(3, 2, MARK, B, B, B, B, B);
		// Each case gives the rotation, the output width and where MARK must land. The height is 6
		// / width, as 3 x 2 turns to 2 x 3 at 90 and 270.
		int[][] cases = { { 0, 3, 0, 0 }, { 90, 2, 1, 0 }, { 180, 3, 2, 1 }, { 270, 2, 0, 2 } };
		for (int[] c : cases) {
			AA.rotation = c[0];
			int w = c[1], h = 6 / w;
			int[] out = zoom(src, w, h);
			assertEquals("rotation " + c[0], MARK, out[c[3] * w + c[2]]);
			// At one-to-one scale the tent weighs only each pixel's own source, so the other five
			// stay pure black.
			assertEquals(5, Arrays.stream(out).filter(p -> p == B).count());
		}
	}

	@Test
	public void cropsAndWritesRowsOfLockXClampedAtTheEdge() {
		int[] px = new int[64];
		for (int i = 0; i < 64; i++)
			px[i] = Color.rgb(i % 8 * 16, i / 8 * 16, 0);
		AA.cropX = 2;
		AA.cropY = 6;
		// Crop (2, 6), a 4 x 5 output, rows of 6 and at most 3 rows: columns 4 and 5 and rows 3 on
		// are cleared, and columns 6 and 7 keep MARK.
		int[] out = pixels(zoom(bitmap(8, 8, px), 8, 8, 4, 5, 6, 3, 8, 8, 3));
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				// Source row y + 6 passes 7 at y = 2 and folds onto the last row.
				int want = x >= 6 ? MARK : y >= 3 || x >= 4 ? 0 : px[Math.min(y + 6, 7) * 8 + x + 2];
				assertEquals(x + "," + y, want, out[y * 8 + x]);
			}
		// 6 pixels a row times 3 rows.
		assertEquals(18, AA.zoomResultSum);
	}

	@Test
	public void theThreeModesDifferOnAnEdge() {
		Bitmap edge = bitmap(4, 1, B, B, W, W);
		int[][] out = new int[3][];
		int[] slope = new int[3];
		for (int m = 0; m < 3; m++) {
			AA.zoomMode = m;
			out[m] = zoom(edge, 16, 1);
			slope[m] = Color.red(out[m][8]) - Color.red(out[m][7]);
		}
		assertFalse(Arrays.equals(out[0], out[1]));
		assertFalse(Arrays.equals(out[0], out[2]));
		assertFalse(Arrays.equals(out[1], out[2]));
		// sharp is steepest across the edge, natural the softest
		assertTrue(slope[2] > slope[0] && slope[0] > slope[1]);
	}

	/** One pixel through applyLevels(brightness, saturation, contrast, temperature). */
	static int level(int color, float brightness, float saturation, float contrast, int temperature) {
		Bitmap b = bitmap(1, 1, color);
		AA.applyLevels(b, b, 1, 1, brightness, saturation, contrast, temperature, false, false);
		return b.getPixel(0, 0);
	}

	@Test
	public void levelsFollowTheSliders() {
		int p = Color.rgb(100, 120, 140);
		assertEquals(p, level(p, 0, 0, 0, 0));
		// ImageDetailActivity maps slider progress 60 (right of the middle 50) to brightness +51,
		// contrast and saturation -0.2, temperature +20; progress 40 to the opposites.
		assertEquals(Color.rgb(151, 171, 191), level(p, 51, 0, 0, 0));
		assertEquals(Color.rgb(49, 69, 89), level(p, -51, 0, 0, 0));
		// Contrast -0.2 scales by 1.2 around 128, so 60 gives 46.4 and 200 gives 214.4; +0.2
		// scales by 0.8.
		assertTrue(Color.red(level(grey(60), 0, 0, -0.2f, 0)) < 60 && Color.red(level(grey(200), 0, 0, -0.2f, 0)) > 200);
		assertTrue(Color.red(level(grey(60), 0, 0, 0.2f, 0)) > 60 && Color.red(level(grey(200), 0, 0, 0.2f, 0)) < 200);
		int more = level(p, 0, -0.2f, 0, 0), less = level(p, 0, 0.2f, 0, 0);
		// With luma 116.3, saturation factor 1.2 turns red and blue into 97 and 145, and factor
		// 0.8 into 103 and 135; the gap was 40.
		assertTrue(Color.blue(more) - Color.red(more) > 40 && Color.blue(less) - Color.red(less) < 40);
		int warm = level(p, 0, 0, 0, 20), cool = level(p, 0, 0, 0, -20);
		// Temperature 20 adds 8 to red and takes 8 from blue.
		assertTrue(Color.red(warm) > 100 && Color.blue(warm) < 140 && Color.red(cool) < 100 && Color.blue(cool) > 140);
	}

	@Test
	public void normalizeStretchesAndKeepsItsPointsUntilReset() {
		int[] px = new int[256];
		for (int i = 0; i < 256; i++)
			px[i] = grey(100 + i * 50 / 255);
		Bitmap dull = bitmap(16, 16, px);
		// Greys run 100 to 150. Trimming 768 / 200 = 3 samples at each end sets the points at 100
		// and 149, so 150 maps past 255 and clamps.
		AA.applyNormalize(dull, dull, 16, 16, 0);
		int[] out = pixels(dull);
		assertEquals(0, Arrays.stream(out).map(Color::red).min().getAsInt());
		assertEquals(255, Arrays.stream(out).map(Color::red).max().getAsInt());
		// a lone mid-grey pixel would be left as it is, but the kept points stretch it as before
		Bitmap mid = bitmap(1, 1, px[128]);
		// Alone, this 125 grey would put both points at 125 and fall back to 0 and 255; the kept
		// points map it to 130.
		AA.applyNormalize(mid, mid, 1, 1, 1);
		assertEquals(out[128], mid.getPixel(0, 0));
		assertNotEquals(px[128], out[128]);
		AA.ResetNormalize();
		mid = bitmap(1, 1, px[128]);
		AA.applyNormalize(mid, mid, 1, 1, 1);
		assertEquals(px[128], mid.getPixel(0, 0));
	}

	@Test
	public void whiteBalanceRemovesACastAndKeepsItsGainsUntilReset() {
		int[] px = new int[256];
		for (int i = 0; i < 256; i++)
			px[i] = Color.rgb(90 + i / 2, 60 + i / 2, 30 + i / 2);
		Bitmap cast = bitmap(16, 16, px);
		// Means of 153.5, 123.5 and 93.5 average 123.5, giving gains near 0.80, 1 and 1.32.
		AA.applyWhiteBalance(cast, cast, 16, 16, 0);
		double[] mean = new double[3];
		for (int p : pixels(cast)) {
			mean[0] += Color.red(p) / 256.0;
			mean[1] += Color.green(p) / 256.0;
			mean[2] += Color.blue(p) / 256.0;
		}
		assertEquals(mean[1], mean[0], 1);
		assertEquals(mean[1], mean[2], 1);
		Bitmap grey = bitmap(1, 1, grey(128));
		AA.applyWhiteBalance(grey, grey, 1, 1, 1);
		int kept = grey.getPixel(0, 0);
		// The kept gains take grey 128 to about 103 red and 169 blue.
		assertTrue(Color.red(kept) < 128 && Color.blue(kept) > 128);
		AA.ResetNormalize();
		grey = bitmap(1, 1, grey(128));
		AA.applyWhiteBalance(grey, grey, 1, 1, 1);
		assertEquals(grey(128), grey.getPixel(0, 0));
	}
}
