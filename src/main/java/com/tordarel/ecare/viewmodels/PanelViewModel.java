package com.tordarel.ecare.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.tordarel.ecare.model.PanelItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity-scoped panel items keyed by menu item id. Every change publishes a new map, so
 * observers never see a map change under them. Call from the main thread.
 */
public class PanelViewModel extends ViewModel {

    private final MutableLiveData<Map<String, PanelItem>> panelItems = new MutableLiveData<>();

    public LiveData<Map<String, PanelItem>> getPanelItems() {
        return panelItems;
    }

    public void setPanelItems(Map<String, PanelItem> panelItemMap) {
        panelItems.setValue(new LinkedHashMap<>(panelItemMap));
    }

    public void addPanelItem(String key, PanelItem item) {
        Map<String, PanelItem> map = copy();
        map.put(key, item);
        panelItems.setValue(map);
    }

    public void removePanelItem(String key) {
        Map<String, PanelItem> map = copy();
        map.remove(key);
        panelItems.setValue(map);
    }

    private Map<String, PanelItem> copy() {
        return panelItems.getValue() == null ? new LinkedHashMap<>() : new LinkedHashMap<>(panelItems.getValue());
    }
}
