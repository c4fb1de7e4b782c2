package com.talsarel.host;

import android.app.Activity;
import android.content.Intent;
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
 * a product row opens its ProductDetailView, a buy opens OnlineOrderActivity.
 */
public class FrameworkViewsHost extends Activity {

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
            ProductListView list = new ProductListView(this);
            list.setProductClickListener(new ProductClickListener() {
                public void onClick(View v, Product product) {
                    startActivity(intent("ProductDetailView").setClass(FrameworkViewsHost.this, FrameworkViewsHost.class)
                            .putExtra("productId", product.ProductId));
                }
            });
            setContentView(list);
        } else if ("ProductDetailView".equals(view)) {
            ProductDetailView detail = new ProductDetailView(this);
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
            detail.setProductId(getIntent().getIntExtra("productId", 0));
            setContentView(detail);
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

    private void showLogin() {
        startActivity(intent("LoginView").setClass(this, FrameworkViewsHost.class));
    }
}
