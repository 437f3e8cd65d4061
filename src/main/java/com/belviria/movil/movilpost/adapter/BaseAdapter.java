/*
 * Generic list adapter backed by the public objects list. getCount, getItem and iterator read that
 * list, and setItems, addItems and removeItem change it and refresh the view.
 */
package com.belviria.movil.movilpost.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List adapter over a list of objects. Subclasses create a row in newView and fill it in
 * bindView; rows handed back by the list are only bound again. Every change to the list notifies
 * the observers.
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter implements Iterable<T> {

    public final Context context;
    public final LayoutInflater inflater;
    /**
     * Public and mutable, but changing it directly skips notifyDataSetChanged, so the list redraws
     * only after one of the methods below.
     */
    public final List<T> objects = new ArrayList<>();

    public BaseAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public abstract View newView(ViewGroup parent);

    public abstract void bindView(int position, View v);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows the values of the item it held before, so bindView must set
        // every field it uses.
        View v = convertView == null ? newView(parent) : convertView;
        bindView(position, v);
        return v;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when items are inserted or removed
        // before it.
        return position;
    }

    /**
     * Replaces the contents with items.
     */
    public void setItems(List<T> items) {
        objects.clear();
        objects.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends items after the current ones.
     */
    public void addItems(List<T> items) {
        objects.addAll(items);
        notifyDataSetChanged();
    }

    public void removeItem(T item) {
        // Removes only the first element that equals the item, and notifies even when nothing was
        // removed.
        objects.remove(item);
        notifyDataSetChanged();
    }

    public boolean isNotEmpty() {
        return !objects.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return objects.iterator();
    }
}
