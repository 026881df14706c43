/*
 * Backs a list of live channels, drawing each row as a plain TextView and highlighting the row
 * whose stream id matches the one stored under "currentlyPlayingVideo". Every list method reads
 * through shownChannels, so once a filter result is published the whole list shows that filtered
 * copy. The full list is never modified and is always the filter's source. The no-record view,
 * when set, is shown or hidden each time results are published.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.flash.ip.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The live channel list: a row shows the channel's number and name and marks the channel that
 * plays. The list can be narrowed by channel name.
 */
public class LiveChannelAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final ArrayList<LiveStream> channels;
    /**
     * This is null until the first filter result arrives, and nothing here sets it back to null.
     * To show every channel again, filter with an empty query: every name contains "".
     */
    private ArrayList<LiveStream> filteredList;
    private TextView noRecordView;

    public LiveChannelAdapter(Context context, ArrayList<LiveStream> channels) {
        this.context = context;
        this.channels = channels;
    }

    /** The channels that the last search left, or null while no search has run. */
    public ArrayList<LiveStream> getFilteredList() {
        return filteredList;
    }

    /** The view shown when a search finds no channel. */
    public void setNoRecordView(TextView noRecordView) {
        this.noRecordView = noRecordView;
    }

    private ArrayList<LiveStream> shownChannels() {
        return filteredList != null ? filteredList : channels;
    }

    @Override
    public int getCount() {
        return shownChannels().size();
    }

    @Override
    public LiveStream getItem(int position) {
        return shownChannels().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so the same channel gets a different id once the filter
        // changes what is shown.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView, which is the only kind of row this
        // method builds.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        LiveStream channel = getItem(position);
        // The playing id is read on every row bind, so a change of channel appears after the next
        // notifyDataSetChanged.
        String playing = context.getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE)
                .getString("currentlyPlayingVideo", "");
        row.setText(channel.getNum() + "  " + channel.getName());
        row.setPadding(16, 12, 16, 12);
        row.setTextColor(context.getResources().getColor(R.color.white));
        row.setBackgroundColor(context.getResources().getColor(
                channel.getStreamId().equals(playing) ? R.color.playing_channel : android.R.color.transparent));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Both the query and the names are lowercased in the default locale, so matching
                // ignores case: for example, "goal" finds "Goal TV". The search always walks the
                // full channels list, never the previous result.
                String query = constraint.toString().toLowerCase(Locale.getDefault());
                ArrayList<LiveStream> found = new ArrayList<>();
                for (LiveStream channel : channels) {
                    if (channel.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                        found.add(channel);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // This runs after performFiltering and swaps in the new list, so getCount, getItem
                // and getView follow it from the next notifyDataSetChanged.
                filteredList = (ArrayList<LiveStream>) results.values;
                if (noRecordView != null) {
                    // An empty result shows the no-record view, and any other result hides it.
                    noRecordView.setVisibility(filteredList.isEmpty() ? View.VISIBLE : View.GONE);
                }
                notifyDataSetChanged();
            }
        };
    }
}
