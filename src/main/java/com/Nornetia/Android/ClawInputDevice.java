/*
 * Tracks one game controller's state for the view. The constructor records the device's joystick
 * axes and decides from them how Z and RZ map. onMotion copies event values into eight fixed
 * slots: 0-1 left stick, 2-3 right stick, 4-5 triggers and 6-7 hat. onKeyDown and onKeyUp
 * translate key codes into button indices, return -2 when trigger slots may have changed and -1
 * when the key is not theirs, and the view passes these results on to native code. The axis
 * mapping depends on mTriggerIsNotZ, which is fixed during construction.
 */
package com.Nornetia.Android;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

class ClawInputDevice {
	private final InputDevice mDevice;
	private final int mId;
	private final int[] mAxes;
	/**
	 * Always 8 slots, whatever the device's axis count; getAxisValue takes a slot, not an axis
	 * code.
	 */
	private final float[] mAxisValues;
	private final SparseIntArray mKeys;

	public ClawInputDevice(InputDevice device, int id) {
		mDevice = device;
		mId = id;
		List<InputDevice.MotionRange> ranges = device.getMotionRanges();
		int axisCount = 0;

		// Counts only ranges whose source is joystick class; ranges from the device's other
		// sources are skipped here and in the filling loop below.
		for(InputDevice.MotionRange range : ranges) {
			if((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK) {
				++axisCount;
			}
		}
		Log.d("ClawInputDevice", "Device has " + axisCount + " axes");

		//Some devices completely lack trigger keys.  Detect this
		if(axisCount < 8) {
			mNoTriggers = true;
			mTriggerIsNotZ = true;
		}

		// One entry per joystick range, filled in getMotionRanges order by the loop below.
		mAxes = new int[axisCount];
		mAxisValues = new float[8];

		int i = 0;
		for(InputDevice.MotionRange range : ranges) {
			if((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK) {
				mAxes[i] = range.getAxis();
				int axisCode = mAxes[i];
				//Dedicated trigger axes (GAS, BRAKE, LTRIGGER, RTRIGGER) mean Z and RZ are not triggers
				if(axisCode == MotionEvent.AXIS_GAS || axisCode == MotionEvent.AXIS_BRAKE || axisCode == MotionEvent.AXIS_LTRIGGER || axisCode == MotionEvent.AXIS_RTRIGGER) {
					// A single dedicated trigger axis is enough to move Z and RZ to slots 2 and 3.
					mTriggerIsNotZ = true;
				}
				Log.d("ClawInputDevice", "Axis " + i + ": " + MotionEvent.axisToString(mAxes[i]));
				i++;
			}
		}

		mKeys = new SparseIntArray();
	}

	public InputDevice getDevice() {
		return mDevice;
	}

	public int getId() {
		return mId;
	}

	public int getAxisCount() {
		return mAxes.length;
	}

	public int getAxis(int index) {
		return mAxes[index];
	}

	public float getAxisValue(int axis) {
		return mAxisValues[axis];
	}

	public int getKeyCount() {
		return mKeys.size();
	}

	public int getKeyCode(int index) {
		return mKeys.keyAt(index);
	}

	public boolean isKeyPressed(int index) {
		return mKeys.valueAt(index) != 0;
	}

	//------------------------------------------------------------------------------------------------------------------

	//----------------------------------------------- KEY DOWN -----------------------------------------------

	public int onKeyDown(KeyEvent event) {
		int keyCode = event.getKeyCode();

		// Only the first press of a gamepad, back or menu key is handled; auto-repeats return -1.
		if((KeyEvent.isGamepadButton(keyCode) || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && event.getRepeatCount() == 0) {
			// L2 maps to -2 and R2 to -3, which set the brake slot (4) or the gas slot (5) to 1.0.
			// Any negative mapping, including -1 for an unlisted gamepad button, is reported as
			// -2.
			int mappedKey = TranslateKey(keyCode);
			if(mappedKey < 0) {
				if(mappedKey == -2) {
					mAxisValues[this.translateAxis(MotionEvent.AXIS_BRAKE)] = 1.0f;
				} else if(mappedKey == -3) {
					mAxisValues[this.translateAxis(MotionEvent.AXIS_GAS)] = 1.0f;
				}
				return -2;
			} else {
				return mappedKey;
			}
		}

		return -1;
	}

	//----------------------------------------------- KEY UP -----------------------------------------------

	public int onKeyUp(KeyEvent event) {
		int keyCode = event.getKeyCode();

		// Same mapping as onKeyDown but without the repeat check; releasing L2 or R2 sets its slot
		// back to 0.0.
		if((KeyEvent.isGamepadButton(keyCode) || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)) {
			int mappedKey = TranslateKey(keyCode);
			if(mappedKey < 0) {
				if(mappedKey == -2) {
					mAxisValues[this.translateAxis(MotionEvent.AXIS_BRAKE)] = 0.0f;
				} else if(mappedKey == -3) {
					mAxisValues[this.translateAxis(MotionEvent.AXIS_GAS)] = 0.0f;
				}
				return -2;
			} else {
				return mappedKey;
			}
		}

		return -1;
	}

	//------------------------------------------------------------------------------------------------------------------

	private int translateAxis(int a) {
		switch (a) {
			case MotionEvent.AXIS_X:
				return 0;
			case MotionEvent.AXIS_Y:
				return 1;
			case MotionEvent.AXIS_Z:
				if(mTriggerIsNotZ == true) {
					return 2;
				}
				return 4;
			case MotionEvent.AXIS_RX:
				return 2;
			case MotionEvent.AXIS_RY:
				return 3;
			case MotionEvent.AXIS_RZ:
				if(mTriggerIsNotZ == true) {
					return 3;
				}
				return 5;
			case MotionEvent.AXIS_HAT_X:
				return 6;
			case MotionEvent.AXIS_HAT_Y:
				return 7;
			case MotionEvent.AXIS_LTRIGGER:
			case MotionEvent.AXIS_BRAKE:
				return 4;
			case MotionEvent.AXIS_RTRIGGER:
			case MotionEvent.AXIS_GAS:
				return 5;
		}
		return -1;
	}

	/**
	 * Field initializers run before the constructor body wherever they appear, so the
	 * constructor's true values are not reset here.
	 */
	private boolean mTriggerIsNotZ = false;
	private boolean mNoTriggers = false;

	/**
	 * Each recorded axis that has a slot is copied from the event; slots with no matching axis
	 * keep their last value.
	 */
	public void onMotion(MotionEvent event) {
		for(int i = 0; i < mAxes.length; ++i) {
			int outAxis = translateAxis(mAxes[i]);
			if(outAxis != -1) {
				float value = event.getAxisValue(mAxes[i]);
				if (outAxis == 4 || outAxis == 5) {
					// Z and RZ triggers report values from -1 to 1, which are rescaled to 0 to 1.
					// For example, -1 becomes 0 and 0 becomes 0.5. The dedicated trigger axes
					// (BRAKE, GAS, LTRIGGER, RTRIGGER) already report 0 to 1.
					if (mAxes[i] == MotionEvent.AXIS_Z || mAxes[i] == MotionEvent.AXIS_RZ) {
						value = value * 0.5f + 0.5f;
					}
				}
				mAxisValues[outAxis] = value;
			}
		}
	}

	//-------------------------------------------- TRANSLATE KEY --------------------------------------------

	private static int TranslateKey(int keycode) {
		switch(keycode) {
			case KeyEvent.KEYCODE_BACK:
				return 4;

			case KeyEvent.KEYCODE_MENU:
				return 6;

			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_3:
				return 0;

			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_2:
				return 1;

			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_4:
				return 2;

			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_1:
				return 3;

			case KeyEvent.KEYCODE_BUTTON_SELECT:
			case KeyEvent.KEYCODE_BUTTON_9:
				return 4;

			case KeyEvent.KEYCODE_BUTTON_MODE:
				return 5;

			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_BUTTON_10:
				return 6;

			case KeyEvent.KEYCODE_BUTTON_THUMBL:
			case KeyEvent.KEYCODE_BUTTON_11:
				return 7;

			case KeyEvent.KEYCODE_BUTTON_THUMBR:
			case KeyEvent.KEYCODE_BUTTON_12:
				return 8;

			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_7:
				return 9;

			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_BUTTON_8:
				return 10;

			case KeyEvent.KEYCODE_BUTTON_L2:
			case KeyEvent.KEYCODE_BUTTON_5:
				return -2; //Return -2 to indicate that this is actually a trigger on some devices

			case KeyEvent.KEYCODE_BUTTON_R2:
			case KeyEvent.KEYCODE_BUTTON_6:
				return -3; //Return -3 to indicate that this is actually a trigger on some devices
		}

		return -1;
	}
}
