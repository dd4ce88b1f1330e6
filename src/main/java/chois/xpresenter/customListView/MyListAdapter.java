/*
 * Binds a caller-supplied list of MyItem to rows inflated from the given layout, showing each
 * item's icon and name. The list is kept by reference, so setImageView changes the item itself,
 * and the row shows the change only when getView runs for it again. Tapping a row's settings image
 * shows a pressed drawable for about 100 ms through a CountDownTimer and then reports the row
 * position to the registered OnImageClickListener.
 */
package chois.xpresenter.customListView;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import chois.xpresenter.R;

import java.util.ArrayList;

public class MyListAdapter extends BaseAdapter {
	ArrayList<MyItem> arSrc;
	int layout;
	LayoutInflater inflater;
	Context maincon;
	PopupWindow popup;
	View popupview;
	FrameLayout linear;
	
	

	public interface OnImageClickListener {
		void onImageClick(int position, View v);
	}

	OnImageClickListener mOnImageClickListener;

	public void setOnImageClickListener(OnImageClickListener listener) {
		mOnImageClickListener = listener;
	}

	public MyListAdapter(Context context, int alayout, ArrayList<MyItem> aarSrc) {
		maincon = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		arSrc = aarSrc;
		layout = alayout;
	}

	public int getCount() {
		return arSrc.size();
	}

	/**
	 * Returns the row's name rather than the MyItem.
	 */
	public String getItem(int position) {
		return arSrc.get(position).Name;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * State 0 selects the "off" icon and any other value the "on" icon.
	 */
	public void setImageView(int position, int state) {
		if (state == 0) {
			arSrc.get(position).Icon = R.drawable.devicename_connect_off;
		}
		else {
			arSrc.get(position).Icon = R.drawable.devicename_connect_on;
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final int pos = position;
		// A recycled row is reused. Icon, text and click listener are set again on every call, so
		// nothing from the row's previous position remains.
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
		}

		ImageView img_state = (ImageView) convertView.findViewById(R.id.devicename_state);
		img_state.setImageResource(arSrc.get(position).Icon);

		TextView txt = (TextView) convertView.findViewById(R.id.devicename_text);
		txt.setText(arSrc.get(pos).Name);

		linear = (FrameLayout) convertView.findViewById(R.id.linear_setdevice);

		final ImageView img = (ImageView) convertView.findViewById(R.id.devicename_img);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				img.setImageResource(R.drawable.devicename_setting_over);

				new CountDownTimer(100, 100) {
					@Override
					public void onTick(long millisuntilFinished) {
					}

					@Override
					public void onFinish() {
						img.setImageResource(R.drawable.devicename_setting_ready);
					}
				}.start();

				if (mOnImageClickListener != null) {
					mOnImageClickListener.onImageClick(pos, v);
				}
			}
		});

		// The row view's ID becomes its position, replacing any ID from the layout.
		convertView.setId(pos);
		return convertView;
	}
}
