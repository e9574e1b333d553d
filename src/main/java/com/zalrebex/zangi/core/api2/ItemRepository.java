/*
 * Contract returning Country records by key, phone, name or int type, and saving an ItemInfo or
 * reading one for a phone string.
 */
package com.zalrebex.zangi.core.api2;

import com.zalrebex.zangi.core.cache.country.Country;
import com.zalrebex.zangi.core.info.ItemInfo;

import java.util.List;

public interface ItemRepository extends Startable {
    void saveInfo(ItemInfo info);

    List<Country> getAllItems();

    Country getItem(String key);

    Country findItem(String phone);

    ItemInfo getInfo(String phone);

    List<Country> getItemsByName(String name);

    List<Country> getItemsByType(int type);
}
