/*
 * Contract for blocked-number records: read the list or one record by id, add a record, block or
 * unblock contacts for a chat with a listener, and refresh.
 */
package com.zalrebex.zangi.core.api2;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.services.impl.NetworkChangeListener;

import java.util.List;

public interface BlockNumberService extends Startable {
    List<ZangiBlockNumber> getBlockedNumbers();

    void addBlockedNumber(ZangiBlockNumber zangiBlockNumber);

    void block(List<String> contacts, String chatId, NetworkChangeListener listener);

    void unblock(List<String> contacts, String chatId, NetworkChangeListener listener);

    ZangiBlockNumber getBlockedNumber(String blockNumberId);

    void refresh();
}
