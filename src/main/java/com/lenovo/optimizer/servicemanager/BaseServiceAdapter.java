/*
 * Fills a list adapter with service rows loaded in the background and keeps them ordered so that
 * enabled services come first. load empties the list and starts the loader's task. On the UI
 * thread the callback adds the returned items, sorts them, notifies the list and then calls the
 * onLoaded hook. Subclasses fill each row in bindView and may override onLoaded. countEnabled asks
 * the package manager about each row, so it reflects the current state rather than the state at
 * load time.
 */
package com.lenovo.optimizer.servicemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Comparator;
import java.util.List;

import com.lenovo.optimizer.R;

import unnamed.ClearableAdapter;
import unnamed.QueryCallback;

public abstract class BaseServiceAdapter extends ArrayAdapter<ServiceItem> implements ClearableAdapter
{
    private Context context;
    private ServiceListLoader loader;

    public final void load()
    {
        clear();
        // LoadServicesTask is an inner class of ServiceListLoader, so it is created through the
        // loader instance. Its callback runs on the UI thread after the background work, which
        // lets add, sort and notify touch the adapter directly.
        loader.new LoadServicesTask(new QueryCallback<List<ServiceItem>>()
        {
            @Override
            public final void onResult(List<ServiceItem> items)
            {
               // The task hands back null when no listed package is installed; the list then stays
               // empty, but the sort, notify and onLoaded steps still run.
               if(items != null)
                   for(ServiceItem item:items)
                       add(item);
               // enabled items first, then by ascending suggest type
               sort(new Comparator()
               {
                   @Override
                   public int compare(Object lhs, Object rhs)
                   {
                       ServiceItem first = (ServiceItem)lhs;
                       ServiceItem second = (ServiceItem)rhs;
                       int c;
                       // Example: enabled items of types 1 and 3 fall through to the type
                       // comparison, which gives -1, so type 1 comes first. An enabled item
                       // precedes a disabled one whatever their types.
                       if(first.isEnabled() && !second.isEnabled())
                           c = -1;
                       else
                       if(!first.isEnabled() && second.isEnabled())
                           c = 1;
                       else
                           c = first.getStatus() < second.getStatus() ? -1 : (first.getStatus() > second.getStatus() ? 1 : 0);
                       return c;
                   }

               });
               notifyDataSetChanged();
               // onLoaded runs last, so subclass hooks see the final sorted and notified list.
               onLoaded();
            }
        }).execute();
    }
    
    protected abstract void bindView(View v, final ServiceItem item);
    
    public BaseServiceAdapter(Context context)
    {
        super(context,R.layout.common_list_item_2_switch);
        this.context=context;
        loader=new ServiceListLoader(this.context);
    }
    
    @Override
    public void onLoaded()
    {
    }

    @Override
    public View getView(int index, View v, ViewGroup container) {
        // A recycled row is reused as it is, so bindView has to set every field or the previous
        // item's content stays visible.
        if(v==null)
            v=LayoutInflater.from(getContext()).inflate(R.layout.common_list_item_2_switch, container, false);
        bindView(v,getItem(index));
        // The plain tag carries the row's item, apart from any keyed tags that bindView sets.
        v.setTag(getItem(index));
        return v;
    }
    
    public final int countEnabled()
    {
        if(isEmpty())
            return 0;
        int j=0;
        for(int i=0;i<getCount();i++)
        {
            ServiceItem item=getItem(i);
            if(item.isEnabled())
                j++;
        }
        return j;
    }
    
}
