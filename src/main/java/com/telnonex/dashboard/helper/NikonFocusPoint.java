package com.telnonex.dashboard.helper;

import java.util.ArrayList;

/**
 * A focus point of the AF area: its place in the frame (0..1 both ways) and the value of
 * property 53512 that selects it.
 */
public class NikonFocusPoint {
	// points per row: AF area mode 0 has the 11 point layout, the other modes the 51 point one
	private static final int[] ROWS_11 = { 3, 5, 3 };
	private static final int[] ROWS_51 = { 9, 11, 11, 11, 9 };

	final float mX;
	final float mY;
	final int mValue;

	NikonFocusPoint(float x, float y, int value) {
		mX = x;
		mY = y;
		mValue = value;
	}

	/** The points row by row, numbered from 0; the layout depends only on the AF area mode. */
	public static ArrayList<NikonFocusPoint> getFocusPoints(int afAreaMode, int productId) {
		int[] rows = afAreaMode == 0 ? ROWS_11 : ROWS_51;
		int widest = 0;
		for (int count : rows)
			widest = Math.max(widest, count);
		ArrayList<NikonFocusPoint> points = new ArrayList<NikonFocusPoint>();
		for (int row = 0; row < rows.length; row++) {
			float y = 0.5f + (row - (rows.length - 1) / 2f) * 0.4f / (rows.length - 1);
			for (int i = 0; i < rows[row]; i++) {
				float x = 0.5f + (i - (rows[row] - 1) / 2f) * 0.6f / (widest - 1);
				points.add(new NikonFocusPoint(x, y, points.size()));
			}
		}
		return points;
	}
}
