/*
 * Holds one channel exactly as constructed and exposes its fields only through getters; nothing is
 * validated or copied, so the stream list is the caller's own list object.
 */
package com.ralravik.livestreaming;

import java.util.List;

/**
 * One TV channel from the channel cache, with its logo, its streams, its category and country.
 */
public class Channel {

    private int channelId;
    private String name;
    private String imageUrl;
    /**
     * Stored without a copy, so later changes to the passed list show through getStreamUrlList.
     */
    private List<StreamUrl> streamUrlList;
    /**
     * The category decides which tab lists the channel, and the country decides which header it
     * sits under.
     */
    private Category category;
    private Country country;

    public Channel(int channelId, String name, String imageUrl, List<StreamUrl> streamUrlList, Category category, Country country) {
        this.channelId = channelId;
        this.name = name;
        this.imageUrl = imageUrl;
        this.streamUrlList = streamUrlList;
        this.category = category;
        this.country = country;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<StreamUrl> getStreamUrlList() {
        return streamUrlList;
    }

    public Category getCategory() {
        return category;
    }

    public Country getCountry() {
        return country;
    }
}
