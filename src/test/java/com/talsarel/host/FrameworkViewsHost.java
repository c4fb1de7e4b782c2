package com.talsarel.host;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.talsarel.BedAndBreakfast.ui.ChangeEmailActivity;
import com.talsarel.BedAndBreakfast.ui.ForgotPasswordActivity;
import com.talsarel.BedAndBreakfast.ui.OnlineOrderActivity;
import com.talsarel.framework.account.ui.LoginView;
import com.talsarel.framework.iap.Product;
import com.talsarel.framework.iap.ui.ProductActivateView;
import com.talsarel.framework.iap.ui.ProductClickListener;
import com.talsarel.framework.iap.ui.ProductDetailView;
import com.talsarel.framework.iap.ui.ProductListView;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.utils.MpwUtils;

/**
 * Example host for the framework views the app does not host: shows the view named by the extra
 * "view" (LoginView, ProductListView, ProductDetailView with int extra "productId",
 * ProductActivateView) with its listeners wired the plain way. Login requests open LoginView,
 * a product row opens its ProductDetailView, a buy opens OnlineOrderActivity. The store views fetch
 * the server's products when they open and after a paid order.
 */
public class FrameworkViewsHost extends Activity {

    /** Shows the store view again once the products are fetched. */
    private Runnable refresh;

    public static Intent intent(String view) {
        return new Intent().putExtra("view", view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String view = getIntent().getStringExtra("view");
        if ("LoginView".equals(view)) {
            final LoginView login = new LoginView(this);
            login.setLoginResultListener(new LoginView.LoginResultListener() {
                public void onRegistered(View v) {
                    login.refresh();
                }

                public void onLoggedIn(View v) {
                    login.refresh();
                }

                public void onLogout(View v) {
                    finish();
                }

                public void onForgot(View v) {
                    startActivity(new Intent(FrameworkViewsHost.this, ForgotPasswordActivity.class));
                }

                public void onChangeEmail(View v) {
                    startActivity(new Intent(FrameworkViewsHost.this, ChangeEmailActivity.class));
                }

                public void onUpdateProducts() {
                    try {
                        MpwUtils.UpdateUnlockedProducts(FrameworkViewsHost.this);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            setContentView(login);
        } else if ("ProductListView".equals(view)) {
            final ProductListView list = new ProductListView(this);
            list.setProductClickListener(new ProductClickListener() {
                public void onClick(View v, Product product) {
                    startActivity(intent("ProductDetailView").setClass(FrameworkViewsHost.this, FrameworkViewsHost.class)
                            .putExtra("productId", product.ProductId));
                }
            });
            setContentView(list);
            refresh = new Runnable() {
                public void run() {
                    list.refresh();
                }
            };
            updateProducts();
        } else if ("ProductDetailView".equals(view)) {
            final ProductDetailView detail = new ProductDetailView(this);
            detail.setLoginRequestListener(new ProductDetailView.RequestListener() {
                public void onRequest(View v) {
                    showLogin();
                }
            });
            detail.setOrderRequestListener(new ProductDetailView.OrderRequestListener() {
                public void onRequest(View v, int productId) {
                    startActivityForResult(new Intent(FrameworkViewsHost.this, OnlineOrderActivity.class)
                            .putExtra("productId", productId), 1);
                }
            });
            setContentView(detail);
            refresh = new Runnable() {
                public void run() {
                    detail.setProductId(getIntent().getIntExtra("productId", 0));
                }
            };
            updateProducts();
        } else if ("ProductActivateView".equals(view)) {
            ProductActivateView activate = new ProductActivateView(this);
            activate.setLoginRequestListener(new ProductActivateView.RequestListener() {
                public void onRequest(View v) {
                    showLogin();
                }
            });
            activate.setSuccessListener(new MpwEventListener() {
                public void onEvent(Object sender) {
                    finish();
                }
            });
            setContentView(activate);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == OnlineOrderActivity.RESULTCODE_SUCCESS) {
            updateProducts();
        }
    }

    /** Fetches the products into mpw.db (UpdateUnlockedProducts) off the UI thread, then refreshes the view. */
    private void updateProducts() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                try {
                    MpwUtils.UpdateUnlockedProducts(FrameworkViewsHost.this);
                } catch (Exception e) {
                    e.printStackTrace(); // offline: the stored products show
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                refresh.run();
            }
        }.execute();
    }

    private void showLogin() {
        startActivity(intent("LoginView").setClass(this, FrameworkViewsHost.class));
    }
}
