package com.drasanex.common.utils;

import static org.junit.Assert.assertEquals;

import com.drasanex.common.models.BLECommand;
import com.drasanex.common.models.BLEResponse;
import com.drasanex.common.models.ColorAttrs;
import com.drasanex.common.models.ColorFlowAttrs;
import com.drasanex.common.models.DelayAttrs;
import com.drasanex.common.models.SunshineAttrs;
import com.drasanex.common.models.enums.BLEServiceType;
import com.drasanex.common.models.enums.ShineMode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BLECMDTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	@Test
	public void generatedTextsReadBackAsTheyWereWritten() {
		BLECommand color = BLECMDGenerator.getColorCommand(new ColorAttrs(255, 128, 0, 50));
		assertEquals(BLEServiceType.CONTROL, color.getType());
		assertEquals("255,128,0,50,,,,,,", color.getValue());
		BLEResponse state = new BLEResponse(BLEServiceType.STATE_NOTIFICATION, ADDRESS, color.getValue());
		assertEquals(ShineMode.RGB, BLECMDParser.getShineMode(state));
		ColorAttrs rgb = BLECMDParser.getColorAttrs(state);
		assertEquals("255,128,0,50", rgb.getRed() + "," + rgb.getGreen() + "," + rgb.getBlue() + "," + rgb.getBrightness());

		// the reading scene's value
		BLECommand sunshine = BLECMDGenerator.getSunshineCommand(new SunshineAttrs(3971, 98));
		assertEquals("CLTMP 3971,98,,,,,", sunshine.getValue());
		state = new BLEResponse(BLEServiceType.STATE_NOTIFICATION, ADDRESS, sunshine.getValue());
		assertEquals(ShineMode.SUNSHINE, BLECMDParser.getShineMode(state));
		assertEquals(3971, BLECMDParser.getSunshineAttrs(state).getTemperature());
		assertEquals(98, BLECMDParser.getSunshineAttrs(sunshine.getValue()).getBrightness());

		// the party scene's value, joined as ScreenHome.saveScene does
		List<ColorFlowAttrs> steps = new ArrayList<>();
		steps.add(new ColorFlowAttrs(0, 255, 0, 0, 100, 2));
		steps.add(new ColorFlowAttrs(1, 0, 0, 255, 100, 2));
		steps.add(new ColorFlowAttrs(2, 0, 255, 0, 100, 2));
		List<String> values = new ArrayList<>();
		for (BLECommand cmd : BLECMDGenerator.getColorFlowCommand(steps)) {
			assertEquals(BLEServiceType.COLORFLOW, cmd.getType());
			values.add(cmd.getValue());
		}
		String scene = String.join(";", values);
		assertEquals("0,255,0,0,100,2,,,,,;1,0,0,255,100,2,,,,,;2,0,255,0,100,2,,,,,;CB,,,,,,,,,,,,,,,,,,", scene);
		ColorAttrs second = BLECMDParser.getColorAttrs(scene.split(";")[1]);
		assertEquals("0,0,255,100", second.getRed() + "," + second.getGreen() + "," + second.getBlue() + "," + second.getBrightness());

		BLECommand delay = BLECMDGenerator.getDelayCommand(new DelayAttrs(465, 1));
		assertEquals(BLEServiceType.DELAY, delay.getType());
		assertEquals("465,1,,,", delay.getValue());
		DelayAttrs reply = BLECMDParser.getDelayAttrs(new BLEResponse(BLEServiceType.DELAY_NOTIFICATION, ADDRESS, "RTB 465,1"));
		assertEquals(465, reply.getTime());
		assertEquals(1, reply.getStatus());
	}
}
