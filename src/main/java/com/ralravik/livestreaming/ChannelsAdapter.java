/*
 * Feeds a sticky-header grid from two parallel lists: channelList gives the cells in order and
 * countryList gives the header labels. A header's size is recomputed on each call by scanning
 * channelList for its run of equal country ids. Both lists are the caller's objects, so the
 * adapter shows their current contents once the caller notifies it.
 */
package com.ralravik.livestreaming;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.List;

/**
 * Channel grid with one header per country. It holds the very lists its callers clear and refill
 * before notifyDataSetChanged, so item positions are channelList indexes.
 */
public class ChannelsAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    private Context context;
    private List<Channel> channelList;
    private List<Country> countryList;

    public ChannelsAdapter(Context context, List<Channel> channelList, List<Country> countryList) {
        this.context = context;
        this.channelList = channelList;
        this.countryList = countryList;
    }

    @Override
    public int getCount() {
        return channelList.size();
    }

    @Override
    public Object getItem(int position) {
        return channelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the channelList index, and the tests find a channel's grid cell by matching
        // this id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the grid offers no recycled cell; a recycled cell keeps its old
        // views, so the name and logo are rewritten below every time.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.channel_item, parent, false);
        }
        Channel channel = channelList.get(position);
        ((TextView) convertView.findViewById(R.id.textview_name)).setText(channel.getName());
        // Picasso loads the logo asynchronously and shows the placeholder until the image arrives.
        Picasso.with(context)
                .load(channel.getImageUrl())
                .placeholder(R.drawable.ic_channel_placeholder)
                .into((ImageView) convertView.findViewById(R.id.imageview_logo));
        return convertView;
    }

    @Override
    public int getNumHeaders() {
        return countryList.size();
    }

    /**
     * Header n covers the n-th run of consecutive channels with the same country id, the same rule
     * by which the callers build countryList.
     */
    @Override
    public int getCountForHeader(int header) {
        // run counts the country changes seen so far and starts below zero so the first channel
        // opens run 0. Example: countries 92, 92, 44 give runs 0, 0, 1, so header 0 counts 2 and
        // header 1 counts 1.
        int run = -1;
        int count = 0;
        int prevCountryId = 0;
        for (Channel channel : channelList) {
            int countryId = channel.getCountry().getCountryId();
            if (countryId != prevCountryId) {
                run++;
                prevCountryId = countryId;
            }
            if (run == header) {
                count++;
            }
        }
        return count;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.channel_header, parent, false);
        }
        ((TextView) convertView).setText(countryList.get(position).getCountryName());
        return convertView;
    }
}
