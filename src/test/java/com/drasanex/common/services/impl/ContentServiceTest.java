/*
 * Checks that ContentService keeps lights and scenes beyond any one instance: each new instance
 * must see what an earlier one added, renamed or removed. The four instances run in turn, each
 * reading the writes of the one before, so the steps must stay in this order.
 */
package com.drasanex.common.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drasanex.common.models.BLEDevice;
import com.drasanex.common.models.DeviceModel;
import com.drasanex.common.models.DrasanexDevice;
import com.drasanex.common.models.SceneModel;
import com.drasanex.common.models.enums.ProductType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentServiceTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	@After
	public void tearDown() {
		ServiceManager.reset();
	}

	@Test
	public void lightsAndScenesOutliveTheServiceThroughRenameAndRemoval() {
		ContentService first = new ContentService();
		DeviceModel model = new DeviceModel();
		model.setName("Desk");
		model.setAddress(ADDRESS);
		model.setProductType(ProductType.BLUEII.ordinal());
		DrasanexDevice light = new BLEDevice();
		light.setDeviceModel(model);
		first.addLight(light);
		SceneModel scene = new SceneModel();
		scene.setName("Reading");
		scene.setValue("CLTMP 3971,98,,,,,");
		first.addScene(scene);

		ContentService second = new ContentService();
		// A fresh instance must find the light by its address alone and report the rename as done.
		assertTrue(second.updateLight(ADDRESS, "Bed"));
		SceneModel stored = second.getSceneList().get(0);
		// The scene is renamed on the copy this instance read back, then handed to updateScene,
		// which must write the change through.
		stored.setName("Night");
		second.updateScene(stored);

		ContentService third = new ContentService();
		DrasanexDevice reloaded = third.getLightList().get(0);
		assertEquals("Bed", reloaded.getDeviceModel().getName());
		assertEquals(ProductType.BLUEII.ordinal(), reloaded.getDeviceModel().getProductType());
		// The address was only set on the model, yet it must come back from the reloaded light's
		// Bluetooth device.
		assertEquals(ADDRESS, reloaded.getBluetoothDevice().getAddress());
		assertEquals("Night", third.getSceneList().get(0).getName());
		assertEquals("CLTMP 3971,98,,,,,", third.getSceneList().get(0).getValue());
		third.removeLight(ADDRESS);
		third.removeScene(third.getSceneList().get(0));

		ContentService fourth = new ContentService();
		assertTrue(fourth.getLightList().isEmpty());
		assertTrue(fourth.getSceneList().isEmpty());
	}
}
