/*
 * Turns a downward pull at the top of the list into a refresh request. onTouchEvent measures how
 * far the finger has moved below the point where it went down and picks one of three states.
 * setState keeps the header's image, spinner, text and top padding in step with that state. The
 * header stays hidden behind a negative top padding equal to its measured height and is uncovered
 * as the pull grows. While refreshing, touches are not interpreted until onRefreshComplete; item
 * clicks are passed on with the header row taken off the position.
 */
package chois.xpresenter.customListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import chois.xpresenter.R;

/**
 * ListView with a pull header (R.layout.ptr_header). Pulling down at the top past the header's
 * height and releasing starts a refresh and calls the OnRefreshListener; onRefreshComplete() hides
 * the header again. Item clicks are handed on as adapter positions, the header not counted.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * Only setState assigns state, so the header's look always matches it.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	private View header;
	private ImageView image;
	private ProgressBar spinner;
	private TextView text;
	/**
	 * Measured once in the constructor; it serves both as the pull distance that arms a refresh
	 * and as the padding that hides the header.
	 */
	private int headerHeight;
	private int state = PULL_TO_REFRESH;
	/**
	 * Y of the down that began a pull, or -1 when that down was not at the top of the list or no
	 * gesture is under way; every pull branch requires it to be non-negative.
	 */
	private float downY = -1;
	private OnRefreshListener onRefreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The header's root has no id, so getChildAt(0).getId() is -1 while it is the first child.
		View headerRoot = LayoutInflater.from(context).inflate(R.layout.ptr_header, this, false);
		header = headerRoot.findViewById(R.id.ptr_id_header);
		image = (ImageView) headerRoot.findViewById(R.id.ptr_id_image);
		spinner = (ProgressBar) headerRoot.findViewById(R.id.ptr_id_spinner);
		text = (TextView) headerRoot.findViewById(R.id.ptr_id_text_image);
		// Measured before the header is added, so headerHeight is known before the first setState
		// hides the header by that amount.
		header.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		headerHeight = header.getMeasuredHeight();
		addHeaderView(headerRoot, null, false);
		// Starts hidden, showing the pull text.
		setState(PULL_TO_REFRESH);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return state == REFRESHING;
	}

	public void onRefreshComplete() {
		setState(PULL_TO_REFRESH);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list counts the header in its positions, so with one header the first data
				// row arrives as 1 and is passed on as 0; the count is read at click time.
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refreshing, every event goes straight to the ListView, so a second refresh can't
		// start before onRefreshComplete.
		if (state != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only a down while position 0 is visible arms a pull; otherwise -1 makes the move
				// and up branches ignore the whole gesture.
				downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY >= 0 && event.getY() > downY) {
					int pulled = (int) (event.getY() - downY);
					// With headerHeight 60, a pull of 100 gives RELEASE_TO_REFRESH and padding 40,
					// so the whole header shows plus 40 pixels; a pull of 30 stays PULL_TO_REFRESH
					// with padding -30, half shown. The padding is set after setState because the
					// pull branch there resets it to -headerHeight.
					setState(pulled > headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					header.setPadding(0, pulled - headerHeight, 0, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				// A refresh starts only if the last move passed the threshold. The listener runs
				// inside this touch call, and REFRESHING sets the padding to 0 so the header stays
				// in view.
				if (downY >= 0 && state == RELEASE_TO_REFRESH) {
					setState(REFRESHING);
					if (onRefreshListener != null)
						onRefreshListener.onRefresh();
				} else {
					setState(PULL_TO_REFRESH);
				}
				// Disarms, so the next gesture needs its own down at the top.
				downY = -1;
				break;
			}
		}
		// The list's own scrolling still receives every event, pull or not.
		return super.onTouchEvent(event);
	}

	/**
	 * The only place state changes. Padding is reset only for REFRESHING (0) and PULL_TO_REFRESH
	 * (fully hidden); RELEASE_TO_REFRESH leaves it to the move handler.
	 */
	private void setState(int newState) {
		state = newState;
		image.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		spinner.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == REFRESHING) {
			text.setText(R.string.ptr_refreshing);
			header.setPadding(0, 0, 0, 0);
		} else if (state == RELEASE_TO_REFRESH) {
			text.setText(R.string.ptr_release_to_refresh);
		} else {
			text.setText(R.string.ptr_pull_to_refresh);
			header.setPadding(0, -headerHeight, 0, 0);
		}
	}
}
