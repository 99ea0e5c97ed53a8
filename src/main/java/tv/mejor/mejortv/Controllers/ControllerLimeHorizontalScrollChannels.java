/*
 * Shows the channels as a horizontal RecyclerView of plain text rows. It reads the list from
 * ControllerChannels and colours the row at selectedPosition with the selected colour. A tap on a
 * row calls the registered IChannelOpener with the row's position and channel id.
 * updateRecyclerPosition moves the highlight and scrolls to it. trySetParentForRecycler lets the
 * same strip move between layouts.
 */
package tv.mejor.mejortv.Controllers;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tv.mejor.mejortv.Data.TvChannel;
import tv.mejor.mejortv.Interfaces.IChannelOpener;
import tv.mejor.mejortv.R;

/**
 * The channel strip: a horizontal list of channel names. The open channel is highlighted and a tap
 * opens the tapped one through the channel opener.
 */
public class ControllerLimeHorizontalScrollChannels {

    private final RecyclerView recyclerView;
    /**
     * The same list that ControllerChannels holds, read once in the constructor.
     */
    private final List<TvChannel> channels;
    private IChannelOpener channelOpener;
    /**
     * The index of the highlighted row; it starts at the constructor's position.
     */
    private int selectedPosition;

    public ControllerLimeHorizontalScrollChannels(Context context, ControllerChannels controllerChannels, int position) {
        channels = controllerChannels.getChannelViews();
        selectedPosition = position;
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Rows are built in code with fixed pixel padding, with no layout file.
                TextView textView = new TextView(parent.getContext());
                textView.setPadding(24, 16, 24, 16);
                return new RecyclerView.ViewHolder(textView) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                TextView textView = (TextView) holder.itemView;
                TvChannel channel = channels.get(position);
                textView.setText(channel.getName());
                // The colour is set on each bind, so a change of selectedPosition shows only after
                // the rows are bound again.
                textView.setTextColor(context.getResources().getColor(position == selectedPosition ? R.color.colorSelected : R.color.colorWhite));
                textView.setOnClickListener(v -> {
                    // A tap before setChannelOpener is called does nothing.
                    if (channelOpener != null) {
                        channelOpener.openChannel(position, channel.getId());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return channels.size();
            }
        });
    }

    public void setChannelOpener(IChannelOpener channelOpener) {
        this.channelOpener = channelOpener;
    }

    /**
     * Rebinding every row clears the old highlight as well as drawing the new one.
     */
    public void updateRecyclerPosition(int position) {
        selectedPosition = position;
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scrollToPosition(position);
    }

    /**
     * Moves the strip into parent, taking it out of any earlier parent.
     */
    public void trySetParentForRecycler(LinearLayout parent) {
        // A view can have only one parent; adding it while still attached elsewhere would throw
        // IllegalStateException.
        if (recyclerView.getParent() != null) {
            ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        }
        // Full width, and only as tall as the rows.
        parent.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
