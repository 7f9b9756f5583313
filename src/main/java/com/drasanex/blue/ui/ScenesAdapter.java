/*
 * Binds scene rows from a list of maps, inflating a row only when no recycled view is offered. The
 * delete button gets its click listener once, when its row is inflated. Because recycled rows move
 * between positions, each binding stores the current position in the button's tag, and the click
 * reads that tag to find the scene to remove.
 */
package com.drasanex.blue.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasanex.blue.BlueConfiguration;
import com.drasanex.blue.R;
import com.drasanex.common.models.SceneModel;
import com.drasanex.common.services.impl.ServiceManager;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the scene list (layout ui_scenes_item), one per map holding a SceneModel under "scene".
 * The front view shows the scene's name and a mark when it is selected; the back view scenes_back,
 * shown when the row is swiped open, holds a button that deletes the scene from the content
 * service and from the rows.
 */
public class ScenesAdapter extends BaseAdapter {

	private Context context;
	private List<HashMap<String, Object>> data;

	/**
	 * @param lv the list showing the rows; it closes a row when the row is bound again, so the
	 *           adapter only hides the back view on binding
	 */
	public ScenesAdapter(Context c, List<HashMap<String, Object>> data, SwipeListView lv) {
		context = c;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift after a deletion.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.ui_scenes_item, parent, false);
			row.findViewById(R.id.scenes_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's position at its last binding, so a recycled row deletes the scene
					// it now shows.
					int index = (Integer) v.getTag();
					// Removed from the service before the row is dropped, since after data.remove
					// the index would point at the next scene.
					ServiceManager.getContentService().removeScene(scene(index));
					data.remove(index);
					// Rebinding renews every row's tag, because the rows after the removed one
					// have each moved up by one.
					notifyDataSetChanged();
				}
			});
		}
		SceneModel scene = scene(position);
		((TextView) row.findViewById(R.id.scenes_name)).setText(scene.getName());
		row.findViewById(R.id.scenes_selected).setVisibility(scene.isSelected() ? View.VISIBLE : View.INVISIBLE);
		// Hidden on every binding so that a recycled row does not show the back view another row
		// had open.
		row.findViewById(R.id.scenes_back).setVisibility(View.INVISIBLE);
		row.findViewById(R.id.scenes_delete).setTag(position);
		return row;
	}

	private SceneModel scene(int position) {
		return (SceneModel) data.get(position).get(BlueConfiguration.SCENE_KEY);
	}
}
