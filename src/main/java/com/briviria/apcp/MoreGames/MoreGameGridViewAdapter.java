/*
 * Inflates one item view for each game entry up front and returns those same views from getView,
 * never reusing convertView. Each view starts loading its own banner when it is built. A null list
 * gives an adapter with no items, and width changes go to every item.
 */
package com.briviria.apcp.MoreGames;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.briviria.apcp.R;

public class MoreGameGridViewAdapter extends BaseAdapter
{
    private final Context         mContext;
    private final MoreGameListItemView[] mGameListItems;


    public MoreGameGridViewAdapter(Context c, MoreGameListItem[] gameListItems, GridView gridView)
    {
        mContext = c;

        if(gameListItems != null)
        {
            mGameListItems = new MoreGameListItemView[gameListItems.length];
        }
        else
        {
            // An empty array keeps getCount and the loops working when there is no list.
            mGameListItems = new MoreGameListItemView[0];
        }

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        for(int i=0; i<mGameListItems.length; i++)
        {
            View view = layoutInflater.inflate(R.layout.more_game_list_item, null);
            mGameListItems[i] = new MoreGameListItemView(view, gridView, gameListItems[i]);
        }
    }


    /**
     * The same width and horizontal offset go to every cell. MoreGamesActivity computes both for
     * the current orientation.
     */
    public void setListItemWidth(int width, float margin)
    {
        for(int i=0; i<mGameListItems.length; i++)
        {
            mGameListItems[i].setItemViewWidth(width, margin);
        }
    }

    @Override
    public int getCount()
    {
        return mGameListItems.length;
    }

    @Override
    public Object getItem(int position)
    {
        // There is no item object or id. Clicks are handled by position, which maps straight to
        // the gameList index.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Returns the view built in the constructor, so a view keeps its banner state while it
        // scrolls.
        return mGameListItems[position].getItemView();
    }

}
