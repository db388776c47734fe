package com.zalvazo.imageviewer;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * The anti-aliasing image engine: scales, rotates and crops ARGB_8888 pixels for every thumbnail,
 * the viewer's screen and the wallpaper, and applies the viewer's edits. Work is done a band of
 * rows at a time, so that Stop(channel) ends the running operation between bands.
 */
public class AA
{
	public static final Object lockA = new Object();
	public static final Object lockB = new Object();
	public static Bitmap fullBitmap, previewBitmap, screenBitmap, reducedBitmap;
	// Width and height of the whole source after rotation and scaling.
	public static float transformWidth, transformHeight;
	public static int cropX, cropY, clipWidth, clipHeight, rotation, zoomMode;
	public static int zoomResultSum, zoomResultSumB;
	public static volatile boolean processing;

	private static final int BAND = 16;
	private static final AtomicIntegerArray stops = new AtomicIntegerArray(4);
	private static final float[] PLAIN = new float[256], LINEAR = new float[256];
	private static final int[] ENCODE = new int[16384];
	// Kept until ResetNormalize: black and white points, and white balance gains.
	private static volatile int[] normPoints;
	private static volatile float[] wbGains;

	static {
		for(int i = 0; i < 256; i++) {
			double c = i / 255.0;
			PLAIN[i] = i;
			LINEAR[i] = (float)(c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		for(int i = 0; i < ENCODE.length; i++) {
			double l = (double)i / (ENCODE.length - 1);
			ENCODE[i] = (int)Math.round(255 * (l <= 0.0031308 ? l * 12.92 : 1.055 * Math.pow(l, 1 / 2.4) - 0.055));
		}
	}

	public static void applyZoom(Bitmap dst, Bitmap src, int srcW, int srcH, int outW, int outH, float scale, int channel) {
		zoomResultSum = 0;
		zoomResultSum = render(dst, src, srcW, srcH, outW, outH, transformWidth, transformHeight, cropX, cropY, rotation, clipWidth, clipHeight, channel);
	}

	public static void applyZoomChunked(Bitmap dst, Bitmap src, int srcW, int srcH, int newW, int newH, float scale, int channel, float transformWidth, float transformHeight,
			int offsetX, int offsetY, int rotation, int clipWidth, int clipHeight) {
		zoomResultSumB = 0;
		zoomResultSumB = render(dst, src, srcW, srcH, newW, newH, transformWidth, transformHeight, offsetX, offsetY, rotation, clipWidth, clipHeight, channel);
	}

	public static void Stop(int channel) {
		stops.set(channel, 1);
	}

	public static void disable() {
		processing = false;
	}

	/**
	 * Renders the source, rotated clockwise by rot and scaled to wp x hp, from (cx, cy) into dst's
	 * rows of rowW pixels; columns from outW on, and the rows below, are transparent. Each axis is
	 * filtered on its own: every output pixel weighs the source pixels under its kernel (see
	 * weights). Returns the pixels written.
	 */
	private static int render(Bitmap dst, Bitmap src, int srcW, int srcH, int outW, int outH, float wp, float hp, int cx, int cy, int rot, int rowW, int rows, int channel) {
		stops.set(channel, 0);
		processing = true;
		int sum = 0;
		try {
			int sw = Math.min(srcW, src.getWidth()), sh = Math.min(srcH, src.getHeight());
			boolean turned = rot == 90 || rot == 270;
			int rw = turned ? sh : sw, rh = turned ? sw : sh;
			rowW = Math.min(rowW, dst.getWidth());
			rows = Math.min(Math.min(outH, rows), dst.getHeight());
			int cols = Math.max(0, Math.min(outW, rowW));
			int mode = zoomMode;
			float sx = rw / wp, sy = rh / hp;
			int tx = taps(mode, sx), ty = taps(mode, sy);
			int[] xs = new int[cols], ys = new int[Math.max(rows, 0)];
			float[] xw = new float[cols * tx], yw = new float[ys.length * ty];
			weights(cols, cx, sx, rw, mode, tx, xs, xw);
			weights(ys.length, cy, sy, rh, mode, ty, ys, yw);
			boolean linear = ImageDetailActivity.linearColorSpace;
			float[] dec = linear ? LINEAR : PLAIN;
			int[] out = new int[Math.max(rowW, 0) * BAND];

			for(int y0 = 0; y0 < rows && rowW > 0 && stops.get(channel) == 0; y0 += BAND) {
				int n = Math.min(BAND, rows - y0);
				Arrays.fill(out, 0);
				if(cols > 0) {
					int u0 = xs[0], u1 = Math.min(rw - 1, xs[cols - 1] + tx - 1);
					int v0 = ys[y0], v1 = Math.min(rh - 1, ys[y0 + n - 1] + ty - 1);
					int bw = u1 - u0 + 1, bh = v1 - v0 + 1;
					int[] px = load(src, rot, sw, sh, u0, v0, bw, bh);
					// across: each needed row of the rotated source to cols columns
					float[] tmp = new float[bh * cols * 4];
					for(int v = 0; v < bh; v++) {
						for(int x = 0; x < cols; x++) {
							float a = 0, r = 0, g = 0, b = 0;
							int o = v * bw + xs[x] - u0, k1 = Math.min(tx, rw - xs[x]);
							for(int k = 0; k < k1; k++) {
								float w = xw[x * tx + k];
								if(w == 0) continue;
								int p = px[o + k];
								a += w * (p >>> 24); r += w * dec[(p >> 16) & 255]; g += w * dec[(p >> 8) & 255]; b += w * dec[p & 255];
							}
							int t = (v * cols + x) * 4;
							tmp[t] = a; tmp[t + 1] = r; tmp[t + 2] = g; tmp[t + 3] = b;
						}
					}
					// down: the band's output rows
					for(int y = 0; y < n; y++) {
						int row = y0 + y, base = ys[row] - v0, k1 = Math.min(ty, rh - ys[row]);
						for(int x = 0; x < cols; x++) {
							float a = 0, r = 0, g = 0, b = 0;
							for(int k = 0; k < k1; k++) {
								float w = yw[row * ty + k];
								if(w == 0) continue;
								int t = ((base + k) * cols + x) * 4;
								a += w * tmp[t]; r += w * tmp[t + 1]; g += w * tmp[t + 2]; b += w * tmp[t + 3];
							}
							out[y * rowW + x] = clamp(a) << 24 | encode(r, linear) << 16 | encode(g, linear) << 8 | encode(b, linear);
						}
					}
				}
				dst.setPixels(out, 0, rowW, 0, y0, rowW, n);
				sum += rowW * n;
			}
			// the rows from rows on are transparent too, so that no earlier render shows below a shorter one
			Arrays.fill(out, 0);
			for(int y0 = Math.max(rows, 0); y0 < dst.getHeight() && rowW > 0 && stops.get(channel) == 0; y0 += BAND)
				dst.setPixels(out, 0, rowW, 0, y0, rowW, Math.min(BAND, dst.getHeight() - y0));
		} finally {
			processing = false;
		}
		return sum;
	}

	// Kernel reach in output pixels: box (standard shrink), tent (standard enlarge), quadratic
	// B-spline (natural, wider and softer) and Catmull-Rom (sharp, with negative lobes).
	private static int taps(int mode, float s) {
		float reach = mode == 1 ? 1.5f : mode == 2 ? 2f : 1f;
		return (int)Math.ceil(2 * reach * Math.max(s, 1f)) + 3;
	}

	private static float kernel(int mode, float d) {
		d = Math.abs(d);
		if(mode == 1) return d < 0.5f ? 0.75f - d * d : d < 1.5f ? 0.5f * (1.5f - d) * (1.5f - d) : 0f;
		if(mode == 2) return d < 1f ? (1.5f * d - 2.5f) * d * d + 1f : d < 2f ? ((-0.5f * d + 2.5f) * d - 4f) * d + 2f : 0f;
		return d < 1f ? 1f - d : 0f;
	}

	/**
	 * For each of count output pixels along an axis n source pixels long, s source pixels per
	 * output pixel, from crop on: the first source pixel start[i] and taps weights summing to 1.
	 * Pixels past the edges fold onto the edge pixel.
	 */
	private static void weights(int count, int crop, float s, int n, int mode, int taps, int[] start, float[] w) {
		float f = Math.max(s, 1f);
		for(int i = 0; i < count; i++) {
			float c = (i + crop + 0.5f) * s, total = 0;
			int j0 = (int)Math.floor(c - (taps - 3) / 2f) - 1, s0 = Math.min(Math.max(j0, 0), n - 1);
			start[i] = s0;
			for(int k = 0; k < taps; k++) {
				int j = j0 + k;
				float v = mode == 0 && s > 1f ? Math.max(0f, Math.min(j + 1, c + s / 2) - Math.max(j, c - s / 2)) : kernel(mode, (j + 0.5f - c) / f);
				w[i * taps + Math.min(Math.max(j, 0), n - 1) - s0] += v;
				total += v;
			}
			for(int k = 0; k < taps && total != 0; k++) w[i * taps + k] /= total;
		}
	}

	// The rotated source's rectangle (u0, v0, bw, bh) as bw x bh pixels in rotated order.
	private static int[] load(Bitmap src, int rot, int sw, int sh, int u0, int v0, int bw, int bh) {
		int[] px = new int[bw * bh];
		if(rot != 90 && rot != 180 && rot != 270) {
			src.getPixels(px, 0, bw, u0, v0, bw, bh);
			return px;
		}
		int w = rot == 180 ? bw : bh, h = rot == 180 ? bh : bw;
		int ax = rot == 90 ? v0 : rot == 180 ? sw - u0 - bw : sw - v0 - bh;
		int by = rot == 90 ? sh - u0 - bw : rot == 180 ? sh - v0 - bh : u0;
		int[] s = new int[w * h];
		src.getPixels(s, 0, w, ax, by, w, h);
		for(int v = 0; v < bh; v++) {
			for(int u = 0; u < bw; u++) {
				px[v * bw + u] = rot == 90 ? s[(bw - 1 - u) * w + v] : rot == 180 ? s[(bh - 1 - v) * w + bw - 1 - u] : s[u * w + bh - 1 - v];
			}
		}
		return px;
	}

	private static int encode(float v, boolean linear) {
		if(!linear) return clamp(v);
		int i = (int)(v * (ENCODE.length - 1) + 0.5f);
		return ENCODE[i < 0 ? 0 : i >= ENCODE.length ? ENCODE.length - 1 : i];
	}

	private static int clamp(float v) {
		int i = Math.round(v);
		return i < 0 ? 0 : i > 255 ? 255 : i;
	}

	/**
	 * Brightness is added (-255..255); contrast and saturation are scaled by (1 - value), so the
	 * sliders' -1..1 with negative meaning more; temperature (-100..100) adds red and takes blue
	 * when positive. All at 0 leaves the pixels as they were.
	 */
	public static void applyLevels(Bitmap src, Bitmap dst, int w, int h, float brightness, float saturation, float contrast, int temperature, boolean preview, boolean unused) {
		w = Math.min(w, Math.min(src.getWidth(), dst.getWidth()));
		h = Math.min(h, Math.min(src.getHeight(), dst.getHeight()));
		if(w <= 0) return;
		float c = 1f - contrast, s = 1f - saturation, t = temperature * 0.4f;
		int[] px = new int[w * BAND];
		for(int y0 = 0; y0 < h; y0 += BAND) {
			int n = Math.min(BAND, h - y0);
			src.getPixels(px, 0, w, 0, y0, w, n);
			for(int i = 0; i < w * n; i++) {
				int p = px[i];
				float r = (((p >> 16) & 255) + brightness - 128f) * c + 128f;
				float g = (((p >> 8) & 255) + brightness - 128f) * c + 128f;
				float b = ((p & 255) + brightness - 128f) * c + 128f;
				float l = 0.299f * r + 0.587f * g + 0.114f * b;
				px[i] = (p & 0xff000000) | clamp(l + (r - l) * s + t) << 16 | clamp(l + (g - l) * s) << 8 | clamp(l + (b - l) * s - t);
			}
			dst.setPixels(px, 0, w, 0, y0, w, n);
		}
	}

	public static void applyNormalize(Bitmap src, Bitmap dst, int w, int h, int mode) {
		int[] p = normPoints;
		if(p == null) {
			long[][] hist = histogram(src);
			long[] all = new long[256];
			long total = 0;
			for(int i = 0; i < 256; i++) { all[i] = hist[0][i] + hist[1][i] + hist[2][i]; total += all[i]; }
			long tail = total / 200, seen = 0;
			int lo = 0, hi = 255;
			while(lo < 255 && (seen += all[lo]) <= tail) lo++;
			seen = 0;
			while(hi > 0 && (seen += all[hi]) <= tail) hi--;
			normPoints = p = hi > lo ? new int[] { lo, hi } : new int[] { 0, 255 };
		}
		int[] lut = new int[256];
		for(int i = 0; i < 256; i++) lut[i] = clamp((i - p[0]) * 255f / (p[1] - p[0]));
		mapChannels(dst, w, h, lut, lut, lut);
	}

	// Grey world: each channel's mean is brought to the mean of the three.
	public static void applyWhiteBalance(Bitmap src, Bitmap dst, int w, int h, int mode) {
		float[] g = wbGains;
		if(g == null) {
			long[][] hist = histogram(src);
			double[] mean = new double[3];
			for(int c = 0; c < 3; c++) {
				long n = 0;
				for(int i = 0; i < 256; i++) { mean[c] += (double)i * hist[c][i]; n += hist[c][i]; }
				if(n > 0) mean[c] /= n;
			}
			double grey = (mean[0] + mean[1] + mean[2]) / 3;
			g = new float[3];
			for(int c = 0; c < 3; c++) g[c] = mean[c] > 0 ? (float)(grey / mean[c]) : 1f;
			wbGains = g;
		}
		int[][] lut = new int[3][256];
		for(int c = 0; c < 3; c++) for(int i = 0; i < 256; i++) lut[c][i] = clamp(i * g[c]);
		mapChannels(dst, w, h, lut[0], lut[1], lut[2]);
	}

	public static void ResetNormalize() {
		normPoints = null;
		wbGains = null;
	}

	// Copies src's (x, y, w, h), kept inside srcW x srcH, to dst at (0, 0).
	public static void NativeCopyBitmap(Bitmap src, Bitmap dst, int x, int y, int w, int h, int srcW, int srcH) {
		srcW = Math.min(srcW, src.getWidth());
		srcH = Math.min(srcH, src.getHeight());
		w = Math.min(Math.min(w, srcW), dst.getWidth());
		h = Math.min(Math.min(h, srcH), dst.getHeight());
		if(w <= 0) return;
		x = Math.max(0, Math.min(x, srcW - w));
		y = Math.max(0, Math.min(y, srcH - h));
		int[] px = new int[w * BAND];
		for(int y0 = 0; y0 < h; y0 += BAND) {
			int n = Math.min(BAND, h - y0);
			src.getPixels(px, 0, w, x, y + y0, w, n);
			dst.setPixels(px, 0, w, 0, y0, w, n);
		}
	}

	// Per-channel histograms (red, green, blue) of the whole bitmap.
	private static long[][] histogram(Bitmap src) {
		long[][] hist = new long[3][256];
		int w = src.getWidth(), h = src.getHeight();
		int[] px = new int[w * BAND];
		for(int y0 = 0; y0 < h; y0 += BAND) {
			int n = Math.min(BAND, h - y0);
			src.getPixels(px, 0, w, 0, y0, w, n);
			for(int i = 0; i < w * n; i++) {
				hist[0][(px[i] >> 16) & 255]++; hist[1][(px[i] >> 8) & 255]++; hist[2][px[i] & 255]++;
			}
		}
		return hist;
	}

	// Maps dst's top-left w x h through one lookup table per colour channel; alpha stays.
	private static void mapChannels(Bitmap dst, int w, int h, int[] lr, int[] lg, int[] lb) {
		w = Math.min(w, dst.getWidth());
		h = Math.min(h, dst.getHeight());
		if(w <= 0) return;
		int[] px = new int[w * BAND];
		for(int y0 = 0; y0 < h; y0 += BAND) {
			int n = Math.min(BAND, h - y0);
			dst.getPixels(px, 0, w, 0, y0, w, n);
			for(int i = 0; i < w * n; i++) {
				int p = px[i];
				px[i] = (p & 0xff000000) | lr[(p >> 16) & 255] << 16 | lg[(p >> 8) & 255] << 8 | lb[p & 255];
			}
			dst.setPixels(px, 0, w, 0, y0, w, n);
		}
	}
}
