package com.zalrebex.zangi.core.dataaccess.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalrebex.zangi.core.model.sticker.StickerBucket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerDaoTest {

    @Test
    public void aNewPackIsFoundAgainByItsId() {
        StickerDao dao = new StickerDao(RuntimeEnvironment.getApplication());
        StickerBucket pack = new StickerBucket();
        pack.setId(1042);
        pack.setName("Cats");

        dao.insertBucket(pack);
        StickerBucket read = dao.getBucketByKey(1042);

        assertNotNull(read);
        assertEquals(1042, read.getId());
        assertEquals("Cats", read.getName());
    }
}
