/*
 * Turns each BluetoothDevice of the caller's list into a row, reusing the row view the ListView
 * offers when there is one. The shared BiibManager is read while each row is bound, so the
 * connected mark reflects its state at the last refresh.
 */
package com.solvelio.android.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvelio.android.R;
import com.solvelio.android.model.BiibManager;

import java.util.ArrayList;

/**
 * Rows of the Bluetooth devices found by a scan: name, address, and a mark on the device the biib
 * connection currently uses. The list is the caller's; it calls notifyDataSetChanged after each
 * change and connection event.
 */
public class DeviceItemAdapter extends BaseAdapter {

    private ArrayList<BluetoothDevice> devices;
    private Context context;

    public DeviceItemAdapter(ArrayList<BluetoothDevice> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the list changes and do not identify a device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only inflates when no recycled row is offered; a recycled row still holds the previous
        // device's texts, which the lines below overwrite.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }

        TextView deviceNameTV = view.findViewById(R.id.deviceNameTV);
        TextView deviceAddressTV = view.findViewById(R.id.deviceAddressTV);
        TextView deviceConnectedTV = view.findViewById(R.id.deviceConnectedTV);

        BluetoothDevice device = devices.get(position);
        String name = device.getName();
        // A null or empty name falls back to the unknown-name string, so the row is never blank.
        deviceNameTV.setText(name == null || name.isEmpty() ? context.getString(R.string.device_unknown_name) : name);
        deviceAddressTV.setText(device.getAddress());

        BiibManager biibManager = BiibManager.getSharedInstance();
        // Both must hold: with biibConnection false no row is marked, even one whose address
        // equals the stored biibAddress.
        boolean connected = biibManager.biibConnection && device.getAddress().equals(biibManager.biibAddress);
        // Set in both directions because a recycled row may still show the mark from another
        // device.
        deviceConnectedTV.setVisibility(connected ? View.VISIBLE : View.GONE);

        return view;
    }
}
