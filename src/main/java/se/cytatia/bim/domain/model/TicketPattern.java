/*
 * Serializable description of how a ticket is drawn: a list of colours, a gradient orientation, an
 * animation direction and a ValidTime, plus a numeric id. The constructor fills defaults
 * (right-to-left gradient, MOVE_0_DEG, an empty colour list and a fresh ValidTime), so a new
 * instance has no null fields. getColors turns the stored colour list into the int array used for
 * drawing.
 */
package se.cytatia.bim.domain.model;

import android.graphics.drawable.GradientDrawable;

import java.io.Serializable;
import java.util.ArrayList;

import se.cytatia.bim.ticket.AnimationDirection;

public class TicketPattern implements Serializable {

	private static final long serialVersionUID = 1L;

	public final int MOVEMENT_RATIO_PIX = 3;

	private GradientDrawable.Orientation gdOrientation;
	
	private long _Id;

	private ArrayList<Integer> colorList;

	private AnimationDirection animationDirection;

	private ValidTime validTime;

	public TicketPattern() {
		gdOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
		animationDirection = AnimationDirection.MOVE_0_DEG;
		colorList = new ArrayList<Integer>();
		validTime = new ValidTime();
	}

	public void addColor(int color) {
		colorList.add(color);
	}

	public AnimationDirection getAnimationDirection() {
		return animationDirection;
	}

	public ArrayList<Integer> getColorList() {
		return colorList;
	}
	
	/**
	 * Returns one to three colours, each with 0x1000000 subtracted from the stored value. For
	 * example, a stored 0xFF0000 becomes 0xFFFF0000 as a two's-complement int. An empty list or
	 * one with more than three entries yields only the default 0xFFAAAAAA.
	 */
	public int[] getColors() {
		// a single slot for the default grey when no colors or more than three are set
		int[] color = new int[colorList.size() >= 1 && colorList.size() <= 3 ? colorList.size() : 1];
		switch (colorList.size()) {
		case (1):
			color[0] = colorList.get(0) - 0x1000000;
			break;
		case (2):
			color[0] = colorList.get(0) - 0x1000000;
			color[1] = colorList.get(1) - 0x1000000;
			break;
		case (3):
			color[0] = colorList.get(0) - 0x1000000;
			color[1] = colorList.get(1) - 0x1000000;
			color[2] = colorList.get(2) - 0x1000000;
			break;
		default:
			color[0] = 0xFFAAAAAA;
			break;
		}
		return color;
	}

	public GradientDrawable.Orientation getGdOrientation() {
		return gdOrientation;
	}

	public ValidTime getValidTime() {
		return validTime;
	}

	public long get_Id() {
		return _Id;
	}

	/**
	 * Scans every enum constant for one whose ordinal matches the argument. An ordinal outside the
	 * range leaves the current direction unchanged.
	 */
	public void setAnimationDirection(int animDirectionOrdinal) {
		for (AnimationDirection ad : AnimationDirection.values()) {
			if (animDirectionOrdinal == ad.ordinal()) {
				animationDirection = ad;
			}
		}
	}

	public void setAnimationDirection(AnimationDirection animDirection) {
		animationDirection = animDirection;
	}

	public void setColorList(ArrayList<Integer> colorList) {
		this.colorList = colorList;
	}

	public void setValidTime(ValidTime validTime) {
		this.validTime = validTime;
	}

	/**
	 * The int argument is widened to the long field.
	 */
	public void set_Id(int _id) {
		this._Id = _id;
	}
}
