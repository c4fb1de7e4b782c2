package com.talsarel.framework.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.talsarel.framework.R;
import com.talsarel.framework.iap.IAPWebService;
import com.talsarel.framework.misc.MiscWebService;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountWebServiceTest {

    /** A non-2xx reply (the server's 404 for an operation it doesn't know) is a failure, never a result. */
    @Test
    public void nonSuccessReplyIsAFailure() throws Exception {
        Host.startServer();
        Context app = RuntimeEnvironment.getApplication();
        Context unknown = withServiceUrl(app, "https://services.mpw.example/service/v0/");
        try {
            AccountWebService.LoginUser(unknown, "anna.devries@mail.example", "Tulp2014!");
            fail("LoginUser passed on a 404");
        } catch (Exception expected) {
            assertEquals("HTTP 404 from https://services.mpw.example/service/v0/LoginUser", expected.getMessage());
        }
        try {
            MiscWebService.GetDatabaseInfo(unknown);
            fail("GetDatabaseInfo passed on a 404");
        } catch (Exception expected) {
            assertEquals("HTTP 404 from https://services.mpw.example/service/v0/GetDatabaseInfo", expected.getMessage());
        }
        assertEquals(999, AccountWebService.RegisterProduct(unknown, "BNB-2014-7QX4", "anna.devries@mail.example"));
        assertEquals(IAPWebService.CheckOrderStatusEnum.OtherError, IAPWebService.CheckStatusForOrder(unknown, "20140001"));

        AccountWebService.LoginUser(app, "anna.devries@mail.example", "Tulp2014!");
        assertEquals(0, MiscWebService.GetDatabaseInfo(app).ResultCode);
    }

    private static Context withServiceUrl(final Context base, final String url) {
        final Resources resources = new Resources(base.getAssets(), base.getResources().getDisplayMetrics(),
                base.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.mpw_service_url ? url : super.getString(id);
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
