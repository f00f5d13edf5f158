/*
 * Turns the fragment's DrawerItem list into drawer rows. Each bind sets the title, colours,
 * activated state, click handlers and left bar width. Clicks route back to the fragment: the All
 * row opens all journals with a null journal, a journal row opens that journal, and the create row
 * requests a new one. A long press leaves a timestamp in the ViewHolder, and a journal click that
 * consumes it within 2000 ms shows the journal's settings instead.
 */
package journal.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;

import java.util.Date;
import java.util.List;

import app.theme2.CustomThemer;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {


	/**
	 * Same list object the fragment builds and reorders in place; null until setItems, which
	 * getItemCount treats as zero rows.
	 */
	private List<DrawerItem> items;

	private MainActivity activity;
	private DrawerFragment fragment;
	private boolean compact;

	public DrawerAdapter(DrawerFragment fragment, MainActivity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}


	/**
	 * Runs the fragment's auth guard with no action, and shows the journal's settings only when
	 * the guard reports allowed.
	 */
	private void navigateToJournal(Journal journal) {
		boolean allowed = fragment.runGuarded(null);
		if (! allowed) {
			return;
		}

		activity.getManagers().getJournalActionsManager().showJournalSettings(journal);
	}

	private void populateItem(final ViewHolder holder, int position) {

		DrawerItem item = items.get(position);
		holder.setItem(item);
		bindItemStyle(holder, item);
		setupItemClicks(holder, item);
		applyLeftbarWidth(holder, item);
	}
	
	private void bindItemStyle(final ViewHolder holder, DrawerItem item) {

		String title = item.getTitle();
		holder.titleView.setText(title);

		int textColor;

		// A journal with its own colour uses it for both bar and title; other rows, and journals
		// without a colour, use the theme's secondary colours.
		if (item.getType() == DrawerItem.TYPE_JOURNAL &&
			item.getJournal() != null && item.getJournal().getColor() != null) {
			textColor = item.getJournal().getColor();
			holder.leftBar.setBackground(new ColorDrawable(textColor));
			holder.titleView.setTextColor(textColor);

		} else {
			textColor = CustomThemer.secondaryColor();
			holder.leftBar.setBackground(new ColorDrawable(textColor));
			textColor = CustomThemer.secondaryTextColor();
			holder.titleView.setTextColor(textColor);
		}

		if (item.isActive()) {
			holder.rootView.setActivated(true);
		} else {
			holder.rootView.setActivated(false);
		}

		// Apply theme to the row
		CustomThemer.themeView(holder.rootView);
	}

	
	private void applyLeftbarWidth(final ViewHolder holder, DrawerItem item) {
		ViewGroup.LayoutParams lp = holder.leftBar.getLayoutParams();
		lp.width = compact ? activity.getResources().getDimensionPixelSize(R.dimen.leftbar_thick)
			: activity.getResources().getDimensionPixelSize(R.dimen.leftbar_thin);
	}

	
	/**
	 * Listeners are replaced on each bind, so they capture the item this holder currently shows.
	 */
	private void setupItemClicks(final ViewHolder holder, DrawerItem item) {


		View convertView = holder.getRootView();

		convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (holder.consumeShortPress() == true) {
						
						if (item.getType() == DrawerItem.TYPE_JOURNAL) {
							navigateToJournal(item.getJournal());
							return;
						}
					}
					if (item.getType() == DrawerItem.TYPE_ALL) {
						fragment.openJournal(null);
					} else if (item.getType() == DrawerItem.TYPE_JOURNAL) {
						fragment.openJournal(item.getJournal());
					} else if (item.getType() == DrawerItem.TYPE_CREATE) {
						fragment.requestCreateJournal();
					}
				}
			});
		// Returning false leaves the long press unconsumed, so Android still performs the click on
		// release, and that click then consumes this mark.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					holder.markPressed();
					return false;
				}
			});
	}
	
	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		populateItem(holder, position);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup view, int type) {
		View layout = LayoutInflater.from(view.getContext()).inflate(R.layout.drawer_list_item, view, false);
		return new ViewHolder(layout);
	}

	/**
	 * Only notifies the view; the caller must already have moved the element in the shared list.
	 */
	public void moveItem(int from, int to) {
		// underlying list already reordered!
		notifyItemMoved(from, to);
	}


	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	public void setItems(List<DrawerItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }
	
	
	/**
	 * Takes effect only for rows bound afterwards; visible rows are not rebound here.
	 */
	public void setCompact(boolean b) {
        this.compact = b;
    }

	
	
	public class ViewHolder extends RecyclerView.ViewHolder {

		private View leftBar;
		private TextView titleView;
		private View rootView;
		private Date pressTime;
		private DrawerItem item;
		private boolean pressed;

		public ViewHolder(View rootView) {
			super(rootView);

			this.rootView = rootView;
			leftBar =  rootView.findViewById(R.id.drawer_journal_item_leftbar);
			titleView =  (TextView) rootView.findViewById(R.id.drawer_journal_item_textview);
		}


		public DrawerItem getItem() {
			return item;
		}
		
		/**
		 * Reads and clears the mark in one step, so one long press affects at most one click.
		 * Example: marked at 0 ms, a click at 800 ms returns true, but a click at 2500 ms returns
		 * false.
		 */
		public boolean consumeShortPress() {
			if (pressTime == null) {
				return false;
			}
			Date now = new Date();
			long delta = now.getTime() - pressTime.getTime();
			
			// Reset so the press is only used once
			pressTime = null;

			return delta < 2000;
		}

		public View getRootView() {
			return rootView;
		}

		public void clearPress() {
            pressed = false;
            pressTime = null;
        }

		public void setItem(DrawerItem item) {
			this.item = item;
		}

        public void markPressed() {
            pressed = true;
            pressTime = new Date();
        }
    }
}
