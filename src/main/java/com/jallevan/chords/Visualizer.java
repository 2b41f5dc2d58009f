package com.jallevan.chords;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * Draws the newest recorded chunk as a waveform: 16-bit little-endian stereo samples, as
 * RecorderHelper records them, scaled to the view's height across its width.
 */
public class Visualizer extends View {
	private final Paint paint = new Paint();
	private final Path path = new Path();
	private byte[] points;

	public Visualizer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setPoint(byte[] data, int len)
	{
		// The recorder reuses its buffer, so the chunk is copied.
		points = Arrays.copyOf(data, len);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int frames = points != null ? points.length / 4 : 0;
		int width = getWidth();
		if (frames == 0 || width == 0)
			return;
		float middle = getHeight() / 2f;
		path.reset();
		for (int x = 0; x < width; x++)
		{
			// one frame per column: the mean of its left and right samples
			int i = (int) ((long) x * frames / width) * 4;
			int left = (short) ((points[i] & 0xff) | (points[i + 1] << 8));
			int right = (short) ((points[i + 2] & 0xff) | (points[i + 3] << 8));
			float y = middle - (left + right) / 2f * middle / 32768f;
			if (x == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		canvas.drawPath(path, paint);
	}
}
