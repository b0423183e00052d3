/*
 * Binds a list of WhomBean to whom_item rows. Item ids are simply positions, and getItem returns
 * the bean itself, which ChatTest casts back to WhomBean to read a contact's id and addresses.
 */
package com.dramerel.elephant.ui.server;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dramerel.elephant.R;
import com.dramerel.elephant.WhomBean;
import com.dramerel.elephant.common.CommonUtil;

import java.util.List;

/**
 * Contacts in whom_item rows: an avatar coloured by the contact's id, and its name, or the first
 * four characters of its id when it has none (as tVMyName shows this device).
 */
public class WhomAdapter extends BaseAdapter {
    /**
     * The list passed in is kept as the same reference with no copy, so later changes to it show
     * on the next redraw.
     */
    private final List<WhomBean> whomBeanList;
    private final Context context;

    public WhomAdapter(List<WhomBean> whomBeanList, Context context) {
        this.whomBeanList = whomBeanList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return whomBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        return whomBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WhomBean whomBean = whomBeanList.get(position);
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.whom_item, parent, false);
        // A null or empty name falls back to the first four characters of the id; an id starting
        // "a1b2…" shows as "a1b2". This substring requires an id of at least four characters.
        String name = whomBean.getName() == null || whomBean.getName().isEmpty()
                ? whomBean.getWhomId().substring(0, 4) : whomBean.getName();
        TextView avatar = view.findViewById(R.id.tVWhomAvatar);
        // The avatar letter is the first character of the shown name. That name is never empty
        // here, because the fallback always yields four characters.
        avatar.setText(name.substring(0, 1));
        // The colour is derived from the id rather than the name, so a contact keeps its colour
        // when its name changes.
        avatar.setBackgroundColor(CommonUtil.genColorByString(whomBean.getWhomId()));
        ((TextView) view.findViewById(R.id.tVWhomItem)).setText(name);
        return view;
    }
}
