/*
 * Lets the user pick a JPEG picture, reduces it to its most frequent quantized colors, shows them
 * on a ring and sends them to the service as a color flow. The picker result reaches
 * onActivityResult, which decodes the bytes, builds a 45x45 copy for getColors and a 210x210 copy
 * for display, then runs startColorFlow on a new thread. getColors must run first, because it
 * fills the colorLists field that startColorFlow reads. The state field is shared between the UI
 * thread and that flow thread: the cancel button sets it OFF and writes "CE", and the flow thread
 * checks it before sending "CB".
 */
package com.drasanex.blue.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.drasanex.blue.R;
import com.drasanex.blue.utils.CircleImageView;
import com.drasanex.blue.utils.MyInt;
import com.drasanex.blue.utils.RingImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ColorFlowFragment extends Fragment {

	/**
	 * Request code for the image picker, matched in onActivityResult.
	 */
	private final int PHOTO_BACK = 12;
	private MainActivity content;
	private CircleImageView colorFlow_img;
	/**
	 * Every distinct quantized color of the last picture with its pixel count, sorted by count
	 * from highest to lowest; each getColors call replaces it.
	 */
	private List<Map.Entry<MyInt, Integer>> colorLists;
	private RingImageView ringImageView;
	private View cancel;
	/**
	 * Request code compared in onActivityResult; its value 1 differs from PHOTO_BACK, so at most
	 * one of the two branches there handles a given result.
	 */
	private int enableBluetoothActivityResult = 1;
	private static final int ON = 1;
	private static final int OFF = 0;
	// Read by the flow thread, which starts the flow only while it is ON.
	private volatile int state = OFF;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The hosting activity must be a MainActivity, or this cast throws ClassCastException.
		content = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.colorflow_layout, null);
		colorFlow_img = (CircleImageView) view
				.findViewById(R.id.colorflow_img);
		cancel = view.findViewById(R.id.colorflow_cancel);
		Button search = (Button) view.findViewById(R.id.btn_search);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				content.showDevices();
			}
		});
		Button menu = (Button) view.findViewById(R.id.btn_menu);
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				content.showFuncitons();
			}
		});
		ringImageView = (RingImageView) view.findViewById(R.id.ringimage_img);
		ringImageView.startCricle();
		ringImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The picker offers only openable content of type image/jpeg.
				Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
				getImage.addCategory(Intent.CATEGORY_OPENABLE);
				getImage.setType("image/jpeg");
				startActivityForResult(getImage, PHOTO_BACK);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println(state);
				// The cancel button acts only while a flow is running, so further taps write no
				// second "CE".
				if (state == ON) {
					state = OFF;
					v.setVisibility(View.GONE);
					content.service.writeColorFlow("CE,,,,,,,,,,,,,,,,,,");
					ringImageView.stopCricle();
					cancel.setVisibility(View.GONE);
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ContentResolver resolver = getActivity().getContentResolver();
		// Both request codes are checked independently, and each branch has its own guard.
		if (requestCode == enableBluetoothActivityResult) {
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(
						getActivity(),
						getResources()
								.getString(R.string.bluetoothon),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.bluetoothoff),
						Toast.LENGTH_LONG).show();
			}
		}
		// data is null when no picture comes back, and then nothing changes.
		if (requestCode == PHOTO_BACK && data != null) {
			Uri originalUri = data.getData();
			byte[] mContent = null;
			Bitmap b = null;
			try {
				InputStream inputStream = resolver.openInputStream(Uri
						.parse(originalUri.toString()));
				if (inputStream != null) {
					mContent = readStream(inputStream);
				} else {
					return;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mContent == null) {
				return;
			}
			b = BitmapFactory.decodeByteArray(mContent, 0, mContent.length);
			// b is null when the bytes are no image, and nothing changes.
			if (b == null) {
				return;
			}
			// getColors reads exactly 45x45 pixels, so this copy must be 45x45. The 210x210 copy
			// is only for display. A picture already of that size is its own copy, so b is
			// recycled only when it is neither, after both copies exist.
			Bitmap after = Bitmap.createScaledBitmap(b, 45, 45, true);
			Bitmap colorflow_img_bmp = Bitmap.createScaledBitmap(b, 210, 210, true);
			colorFlow_img.setImageDrawable(new BitmapDrawable(colorflow_img_bmp).getCurrent());
			if (b != after && b != colorflow_img_bmp) {
				b.recycle();
			}
			ringImageView.setColors(getColors(after));
			ringImageView.invalidate();
			// state becomes ON before the thread starts, so the thread's final check sees ON
			// unless cancel is tapped in the meantime.
			state = ON;
			new Thread(new Runnable() {

				@Override
				public void run() {
					startColorFlow();
				}
			}).start();
			cancel.setVisibility(View.VISIBLE);
			ringImageView.startCricle();
		}

	}

	// TODO:调节算法.
	private ArrayList<Map.Entry<MyInt, Integer>> getColors(Bitmap b) {
		// Counts how often each quantized color occurs. The bitmap must be at least 45x45, or
		// getPixel throws.
		Map<MyInt, Integer> colors = new HashMap<MyInt, Integer>();
		for (int i = 0; i < 45; i++) {
			for (int j = 0; j < 45; j++) {
				int color = b.getPixel(i, j);
				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				// Pixels whose value is below 0.3 are dropped, so a wholly dark picture gives an
				// empty list.
				if (hsv[2] < 0.3f) {
					continue;
				}
				// Value is forced to 1, and saturation is snapped to 1, 0.5 or 0.
				hsv[2] = 1f;
				if (hsv[1] > 0.6f) {
					hsv[1] = 1f;
				} else if (hsv[1] > 0.3) {
					hsv[1] = 0.5f;
				} else {
					hsv[1] = 0f;
				}
				// 基色调整
				if (hsv[0] < 15 || hsv[0] > 310) {
					// Hues below 15 or above 310 wrap to 0. Example: hue 100 is not below 70 but
					// is below 160, so it becomes 120; hue 330 becomes 0.
					hsv[0] = 0f;
				} else if (hsv[0] < 45) {
					hsv[0] = 30f;
				} else if (hsv[0] < 70) {
					hsv[0] = 60f;
				} else if (hsv[0] < 160) {
					hsv[0] = 120f;
				} else if (hsv[0] < 200) {
					hsv[0] = 180f;
				} else if (hsv[0] < 265) {
					hsv[0] = 250f;
				} else if (hsv[0] < 310) {
					hsv[0] = 280f;
				}
				color = Color.HSVToColor(hsv);
				// The count for this color starts at 1 and goes up by one for each later pixel
				// that maps to the same color.
				if (colors.get(new MyInt(color)) == null) {
					colors.put(new MyInt(color), 1);
				} else {
					int oldCount = colors.get(new MyInt(color));
					colors.put(new MyInt(color), ++oldCount);
				}
				// i is the x coordinate, so this runs for every pixel of column 15, 45 times in
				// all.
				if(i==15){
					System.gc();
				}
			}
		}
		colorLists = new ArrayList<Map.Entry<MyInt, Integer>>(colors.entrySet());
		// Subtracting the counts cannot overflow, since no count exceeds 45 x 45 = 2025.
		Collections.sort(colorLists,
				new Comparator<Map.Entry<MyInt, Integer>>() {
					/**
					 * 降序排序
					 */
					public int compare(Map.Entry<MyInt, Integer> o1,
							Map.Entry<MyInt, Integer> o2) {
						return o2.getValue() - o1.getValue();
					}
				});
		// The returned list holds the 10 most frequent colors, or all of them when there are 10 or
		// fewer; the field keeps the full sorted list.
		if (colorLists.size() > 10) {
			int[] stateColor = new int[10];
			for (int i = 0; i < 10; i++) {
				stateColor[i] = Integer.parseInt(colorLists.get(i).getKey()
						.toString());
			}
			return new ArrayList<Map.Entry<MyInt, Integer>>(colorLists.subList(0,
					10));
		} else {
			int[] stateColor = new int[10];
			for (int i = 0; i < colorLists.size(); i++) {
				stateColor[i] = Integer.parseInt(colorLists.get(i).getKey()
						.toString());
			}
			return new ArrayList<Map.Entry<MyInt, Integer>>(colorLists);
		}
	}

	/**
	 * Returns null when bytes is null; opts are passed to the decoder only when not null.
	 */
	public static Bitmap getPicFromBytes(byte[] bytes,
			BitmapFactory.Options opts) {
		if (bytes != null)
			if (opts != null) {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
						opts);
			} else {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		return null;
	}

	/**
	 * Reads the whole stream into memory in 1024-byte chunks and closes both streams, the input
	 * stream also when reading fails. An empty stream gives a zero-length array.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
		} finally {
			inStream.close();
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		return data;
	}

	/**
	 * Writes the stop command, then one step per dominant color, then the "CB" command unless the
	 * flow was cancelled meanwhile. Every command is padded with commas to 20 characters.
	 */
	private void startColorFlow() {
		// This flow's colors; a later picture replaces the field, not this list.
		List<Map.Entry<MyInt, Integer>> colorLists = this.colorLists;
		content.service.setShadow(true);
		content.service.writeColorFlow("CE,,,,,,,,,,,,,,,,,,");
		int num;
		// num is the size of the list capped at 10. With an empty list no steps go out, only "CE"
		// and then possibly "CB".
		if (colorLists.size() >= 10) {
			num = 10;
		} else {
			num = colorLists.size();
		}
		// 随机数列
		int order[] = new int[num];
		Random r = new Random();
		for (int i = 0; i < num; i++) {
			// A number already taken is drawn again, so order becomes a permutation of 0..num-1
			// and each of the top num colors gets exactly one step.
			int suiji = r.nextInt(num);
			for (int j = 0; j < i; j++) {
				if (order[j] == suiji) {
					suiji = r.nextInt(num);
					j = -1;
				}
			}
			order[i] = suiji;
		}
		for (int i = 0; i < num; i++) {
			String colorFlow = "";
			// all is the sum of the counts of the first num colors, the same on every pass.
			int all = 0;
			for (int j = 0; j < num; j++) {
				all = all + colorLists.get(j).getValue();
			}
			int color = colorLists.get(order[i]).getKey().getI();
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			// Duration is this color's share of all, times 7, truncated, plus 3, so it ranges from
			// 3 to 10. Example: a count of 300 out of 900 gives 2.33, which becomes 2, plus 3 = 5.
			int time = ((int) ((float) (colorLists.get(order[i]).getValue()) / all*7f))+3;
			System.out.println((float) (colorLists.get(order[i]).getValue()) / all*7f+"");
			// Step format: index, red, green, blue, value as a percent and duration. Example:
			// "0,255,0,0,100,5" has 15 characters, so 5 commas are appended.
			colorFlow = i + "," + Color.red(color) + ","
					+ Color.green(color) + "," + Color.blue(color) + ","
					+ ((int) (hsv[2] * 100)) + "," + time;
			while (colorFlow.length() < 20) {
				colorFlow = colorFlow + ",";
			}
			content.service.writeColorFlow(colorFlow);
			try {
				// Each step is followed by an 80 ms pause, so 10 steps take at least 800 ms.
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println("send :" + i);
			System.out.println(colorFlow);
		}
		// A cancel that comes mid-loop does not stop the remaining steps; it only keeps "CB" from
		// being sent.
		if (state == ON) {
			content.service.writeColorFlow("CB,,,,,,,,,,,,,,,,,,");
		}
	}
}
