/*
 * Shows numbered setup steps for a phone manufacturer chosen in a spinner. Two string arrays from
 * resources are matched by index: one holds manufacturer names, the other holds each
 * manufacturer's steps in a single string joined with SPLIT_PATTERN. onCreate loads the data
 * first, then builds the spinner and the step list, and finally preselects the manufacturer that
 * matches the device. Each spinner selection clears the FlexibleAdapter and refills it with that
 * manufacturer's steps.
 */
package com.solvelio.android.ui.settings

import android.os.Build
import android.os.Bundle
import android.graphics.PorterDuff
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvelio.android.R
import com.solvelio.android.item.CheckDeviceItem
import com.solvelio.android.model.CheckDeviceStep
import com.solvelio.android.ui.base.BaseActivity
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible
import kotlinx.android.synthetic.main.activity_check_device.*

class CheckDeviceActivity : BaseActivity() {

    // An empty starting list for the FlexibleAdapter; the items are added later through addItem.
    private var deviceStepsItems: List<IFlexible<*>> = ArrayList()

    // Holds the steps of the current selection only; it is cleared on every selection.
    private var checkDeviceSteps: MutableList<CheckDeviceStep> = ArrayList()

    // Dataset
    private lateinit var mobileDevicesArray: Array<out String>

    // Both arrays must have the same length and order, because a spinner position indexes
    // stepsDescriptions directly. For example, "Open Settings----Tap Battery" becomes ["Open
    // Settings", "Tap Battery"].
    private fun initDataset() {
        val devices = resources.getStringArray(R.array.mobile_devices)
        mobileDevicesArray = devices

        val steps = resources.getStringArray(R.array.mobile_devices_steps)
        val splitSteps = steps.map { deviceSteps ->
            deviceSteps.split(SPLIT_PATTERN)
        }
        stepsDescriptions = splitSteps
    }

    private lateinit var stepsDescriptions: List<List<String>>

    // FlexibleAdapter
    private lateinit var adapter: FlexibleAdapter<IFlexible<*>>
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_device)

        initToolbar()

        // The data must be loaded before setupSpinner, because the spinner adapter reads
        // mobileDevicesArray.
        initDataset()
        setupSpinner()

        setupRecyclerView()
        // Runs after setupRecyclerView, so the adapter exists before a selection reaches
        // updateStepsView.
        updateSpinnerFromDevice()
    }

    private fun initToolbar() {
        toolbarTitle.setText(R.string.check_device_title)
        initBackButton()
    }

    private fun setupRecyclerView() {
        linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL,false)

        rcv_checkDevice_steps.layoutManager = linearLayoutManager
        // Not attached to the RecyclerView yet; notifyAdapters attaches it after the first refill.
        adapter = FlexibleAdapter(deviceStepsItems)
    }

    // Looks for an exact case-insensitive match, so a manufacturer "samsung" selects "Samsung".
    // With no match, the spinner keeps its default first entry.
    private fun updateSpinnerFromDevice() {
        for (position in mobileDevicesArray.indices) {
            val mobileDevice = mobileDevicesArray[position]
            if (Build.MANUFACTURER.toLowerCase() == mobileDevice.toLowerCase()) {
                spn_checkDevice_currentDevice.setSelection(position)
                break
            }
        }
    }

    private fun setupSpinner() {
        // Apply a grey color filter over the spinner
        val drawable = spn_checkDevice_currentDevice?.background?.constantState?.newDrawable()
        // Tints a fresh drawable made from the spinner background's constant state, and then
        // installs it as the background.
        drawable?.setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorGrey), PorterDuff.Mode.SRC_ATOP)
        // The background property setter needs API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            spn_checkDevice_currentDevice.background = drawable
        } else {
            spn_checkDevice_currentDevice.setBackgroundDrawable(drawable)
        }

        // Set data adapter
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, mobileDevicesArray)
        adapter.setDropDownViewResource(R.layout.item_mobile_device)
        spn_checkDevice_currentDevice.adapter = adapter
        // Each selection, including the programmatic one from updateSpinnerFromDevice, rebuilds
        // the step list.
        spn_checkDevice_currentDevice.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateStepsView(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Nothing selected
            }
        }
    }

    // Numbers the steps from 1, so ["A", "B"] becomes steps ("1", "A") and ("2", "B").
    private fun updateStepsView(position: Int) {
        adapter.clear()
        checkDeviceSteps.clear()

        val steps = stepsDescriptions[position]
        val stepsWithIndex = steps.mapIndexed { index, step -> CheckDeviceStep((index + 1).toString(), step) }

        checkDeviceSteps.addAll(stepsWithIndex)

        refresh()
    }

    // Wraps each step in a CheckDeviceItem and adds them one at a time, in order.
    private fun refresh() {
        val items = checkDeviceSteps.map {
            CheckDeviceItem(it)
        }

        for (item in items) {
            adapter.addItem(item)
        }

        notifyAdapters()
    }

    // Sets the adapter again after every refill, so the RecyclerView rebinds all rows.
    private fun notifyAdapters() {
        rcv_checkDevice_steps.adapter = adapter
        rcv_checkDevice_steps.setHasFixedSize(true)
    }
}
