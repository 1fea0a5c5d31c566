/*
 * Lists groups, each row showing a fixed icon, the group name and a delete button. Tapping a row
 * sends the group's id to groupChanged. The delete button opens a confirmation dialog, and only
 * Yes sends the row position to onEsborrarGroup. Both callbacks are skipped while no listener is
 * set.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrolia.model.Group;

import java.util.ArrayList;

public class Adapter_Group extends BaseAdapter {
    private Activity activity;
    ArrayList<Group> GroupAll;
    private Context context;
    private LayoutInflater inflater;
    private Adapter_Group_CustomEvent mListener;
    private Resources RG;

    /**
     * groupChanged receives a group id and onEsborrarGroup a list position; the host resolves that
     * position against the same list the adapter shows.
     */
    interface Adapter_Group_CustomEvent {
        void groupChanged(int groupId);

        void onEsborrarGroup(int posicio);
    }

    public void setCustomEventListener(Adapter_Group_CustomEvent eventListener) {
        this.mListener = eventListener;
    }

    /**
     * Keeps the groups list by reference, so getCount and getView follow later changes to it.
     */
    public Adapter_Group(Activity activity, Context context, Resources RG, ArrayList<Group> groups) {
        this.activity = activity;
        this.context = context;
        this.GroupAll = groups;
        this.RG = RG;
    }

    @Override
    public int getCount() {
        return this.GroupAll.size();
    }

    @Override
    public Object getItem(int position) {
        return this.GroupAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View convertView2;
        if (parent == null) {
            return null;
        }
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null) {
            convertView2 = this.inflater.inflate(R.layout.item_group, parent, false);
        } else {
            convertView2 = convertView;
        }
        TextView tv = (TextView) convertView2.findViewById(R.id.icona);
        // Every row gets the same icon text, set again on each bind.
        tv.setText("\uf0f7");
        final Group group = this.GroupAll.get(position);
        ((TextView) convertView2.findViewById(R.id.nom_edifici)).setText(group.getName());
        // Listeners are replaced on each bind, so a recycled row acts on the group and position it
        // shows now.
        convertView2.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Adapter_Group.this.confirma_Delete(Adapter_Group.this.context, position);
            }
        });
        convertView2.setFocusable(false);
        convertView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Adapter_Group.this.mListener != null) {
                    Adapter_Group.this.mListener.groupChanged(group.getId());
                }
            }
        });
        return convertView2;
    }

    /**
     * Back and outside taps cannot cancel the dialog. No closes it and does nothing else.
     */
    private void confirma_Delete(Context context, final int posicio) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(context.getString(R.string.deleteGroupConfirmation));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (Adapter_Group.this.mListener != null) {
                    Adapter_Group.this.mListener.onEsborrarGroup(posicio);
                }
            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
