package com.bi.totalaccess.homevisit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.bi.totalaccess.homevisit.StandInTest;

import org.junit.Test;

public class LoginJobTest extends StandInTest {
    @Test
    public void goodLoginOpensMainActivity() {
        Intent main = logIn("officer", PASSWORD);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(app.getCredential());
        assertEquals(1001, app.getAccountId());
    }
}
