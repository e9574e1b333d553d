/*
 * Serves country records and user info from two DAOs behind the ItemRepository interface. Item
 * lookups go to CountryDao by title, ISO, code or name search, and info reads and writes go to
 * UserDao. saveInfo is an upsert: it inserts when getInfo finds nothing under the item's email and
 * updates otherwise. start creates the shared CommonDatabaseHelper and stop closes it along with
 * the DatabaseManager database, so DAO calls belong between the two.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.api2.ItemRepository;
import com.zalrebex.zangi.core.cache.country.Country;
import com.zalrebex.zangi.core.info.ItemInfo;
import com.zalrebex.zangi.core.dataaccess.dao.CountryDao;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseManager;
import com.zalrebex.zangi.core.dataaccess.dao.UserDao;
import com.zalrebex.zangi.core.db.CommonDatabaseHelper;

import java.util.List;

public class MessageStoreService extends EngineServiceBase implements ItemRepository {

    private CountryDao messageDao;
    private UserDao contactDao;

    public MessageStoreService() {
        super();
        messageDao = new CountryDao(getContext());
        contactDao = new UserDao(getContext());
    }

    @Override
    public List<Country> getAllItems() {
        return messageDao.getAllCountries();
    }

    @Override
    public Country findItem(String key) {
        return messageDao.getByTitle(key);
    }

    @Override
    public Country getItem(String key) {
        return messageDao.getByIso(key);
    }

    @Override
    public List<Country> getItemsByType(int type) {
        return messageDao.getByCode(type);
    }

    @Override
    public List<Country> getItemsByName(String name) {
        return messageDao.searchByName(name);
    }

    @Override
    public ItemInfo getInfo(String key) {
        return contactDao.getUser(key);
    }

    @Override
    public synchronized void saveInfo(ItemInfo item) {
        ItemInfo info = getInfo(item.getEmail());
        if (info == null) {
            contactDao.insertUser(item);
            return;
        }
        contactDao.updateUser(item);
    }

    @Override
    public boolean start() {
        CommonDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public boolean stop() {
        CommonDatabaseHelper.getInstance(getContext()).close();
        DatabaseManager.closeDb();
        return true;
    }
}
