package com.zalrebex.zangi.core.dataaccess.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalrebex.zangi.core.model.sticker.StickerBucket;

import com.zalrebex.zangi.ZangiEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerDaoTest {

    /** Each account has its own database: it opens only once a user is signed in. */
    @Before
    public void signIn() {
        // Runs before the DAO is built, since the DAO opens the signed-in account's database.
        ZangiEngine.getInstance().getProfileService()
                .setString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37400000001", true);
    }

    @Test
    public void aNewPackIsFoundAgainByItsId() {
        StickerDao dao = new StickerDao(RuntimeEnvironment.getApplication());
        StickerBucket pack = new StickerBucket();
        // 1042 is both the stored id and the lookup key below; getBucketByKey takes the id.
        pack.setId(1042);
        pack.setName("Cats");

        dao.insertBucket(pack);
        StickerBucket read = dao.getBucketByKey(1042);

        assertNotNull(read);
        assertEquals(1042, read.getId());
        assertEquals("Cats", read.getName());
    }
}
