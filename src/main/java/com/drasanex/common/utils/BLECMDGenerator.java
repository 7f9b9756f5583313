/*
 * Static builders that turn attribute objects into BLECommand texts, each bound to the
 * characteristic it goes to. Colour, colour temperature, flow step and timer values share the
 * color() layout and are padded by pad(), while queries and mode names are sent bare. BLECMDParser
 * reads the padded forms back.
 */
package com.drasanex.common.utils;

import com.drasanex.common.models.BLECommand;
import com.drasanex.common.models.ColorAttrs;
import com.drasanex.common.models.ColorFlowAttrs;
import com.drasanex.common.models.DelayAttrs;
import com.drasanex.common.models.SunshineAttrs;
import com.drasanex.common.models.enums.BLEServiceType;
import com.drasanex.common.models.enums.GradualMode;
import com.drasanex.common.models.enums.LightSettingMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the command texts a light understands, each for the characteristic it is written to.
 * Value commands are padded with commas to the fixed length the light reads.
 */
public class BLECMDGenerator {

	/**
	 * Lengths in characters of the padded CONTROL, COLORFLOW and DELAY texts.
	 */
	private static final int CONTROL_LENGTH = 18;
	private static final int COLORFLOW_LENGTH = 20;
	private static final int DELAY_LENGTH = 8;

	/**
	 * "R,G,B,brightness", e.g. "255,128,0,50,,,,,,".
	 */
	public static BLECommand getColorCommand(ColorAttrs attrs) {
		// For example, 255,128,0,50 is 12 characters, so six commas bring it to 18.
		return new BLECommand(BLEServiceType.CONTROL, pad(color(attrs), CONTROL_LENGTH));
	}

	/**
	 * "CLTMP temperature,brightness", e.g. "CLTMP 3971,98,,,,,".
	 */
	public static BLECommand getSunshineCommand(SunshineAttrs attrs) {
		// CLTMP 3971,98 has 13 characters and gets five commas.
		return new BLECommand(BLEServiceType.CONTROL, pad("CLTMP " + attrs.getTemperature() + "," + attrs.getBrightness(), CONTROL_LENGTH));
	}

	/**
	 * One "index,R,G,B,brightness,time" command per step, then the closing "CB" that starts the
	 * flow.
	 */
	public static List<BLECommand> getColorFlowCommand(List<ColorFlowAttrs> attrsList) {
		List<BLECommand> commands = new ArrayList<BLECommand>();
		for (ColorFlowAttrs attrs : attrsList) {
			// For example, index 1, colour 255,128,0,50 and time 100 give 1,255,128,0,50,100,
			// which is 18 characters, plus two commas.
			commands.add(new BLECommand(BLEServiceType.COLORFLOW, pad(attrs.getIndex() + "," + color(attrs) + "," + attrs.getTime(), COLORFLOW_LENGTH)));
		}
		// Always last, so an empty list gives only CB.
		commands.add(new BLECommand(BLEServiceType.COLORFLOW, pad("CB", COLORFLOW_LENGTH)));
		return commands;
	}

	/**
	 * "minutes,status", e.g. "465,1,,,"; zero minutes cancels the timer.
	 */
	public static BLECommand getDelayCommand(DelayAttrs attrs) {
		// 465,1 has five characters and gets three commas.
		return new BLECommand(BLEServiceType.DELAY, pad(attrs.getTime() + "," + attrs.getStatus(), DELAY_LENGTH));
	}

	/**
	 * The light answers on DELAY_NOTIFICATION with "RTB minutes,status".
	 */
	public static BLECommand getDelayQueryCommand() {
		// Queries are not padded.
		return new BLECommand(BLEServiceType.DELAY_QUERY, "RT");
	}

	/**
	 * The light answers on STATE_NOTIFICATION with its colour or colour temperature command.
	 */
	public static BLECommand getStateQueryCommand() {
		return new BLECommand(BLEServiceType.STATE_QUERY, "S");
	}

	public static BLECommand getColorFlowQueryCommand() {
		return new BLECommand(BLEServiceType.COLORFLOW_QUERY, "CF");
	}

	/**
	 * The mode's name on the effect characteristic: "TH" as music starts driving the lights, "TS" as it
	 * stops.
	 */
	public static BLECommand getGradualCommand(GradualMode mode) {
		// Any mode name goes out unchanged, so a new constant adds a new command.
		return new BLECommand(BLEServiceType.EFFECT, mode.name());
	}

	public static BLECommand getLightSettingCommand(LightSettingMode mode) {
		return new BLECommand(BLEServiceType.EFFECT, mode.name());
	}

	private static String color(ColorAttrs attrs) {
		return attrs.getRed() + "," + attrs.getGreen() + "," + attrs.getBlue() + "," + attrs.getBrightness();
	}

	/**
	 * Appends commas only while the text is shorter, so a longer text is sent whole and never cut.
	 */
	private static String pad(String text, int length) {
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < length) {
			sb.append(',');
		}
		return sb.toString();
	}
}
