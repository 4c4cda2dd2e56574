/*
 * Lists the payment options from AppConfig's menu section and carries out the one the user taps.
 * onCreateView binds the close and contact-us controls. loadPaymentItems then copies each menu
 * action into the static paymentItems list shown by PaymentAdapter. onItemClick reads the same
 * position from paymentItems and from the menu section data, so both must still be in the same
 * order when the tap comes. An in-app item goes through a confirmation dialog to
 * MeBillingActivity. A web item opens a signed URL either in an outside browser or in a square web
 * view.
 */
package net.melsatro.sdk.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.me.billing.MeBillingActivity;

import java.util.ArrayList;
import java.util.List;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.adapter.PaymentAdapter;
import net.melsatro.sdk.core.ActionDialog;
import net.melsatro.sdk.core.DebugLog;
import net.melsatro.sdk.core.WebUtils;
import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.info.SessionInfo;
import net.melsatro.sdk.model.ActionItem;
import net.melsatro.sdk.model.BrowserLink;
import net.melsatro.sdk.model.ExtraValues;
import net.melsatro.sdk.model.InAppItem;

public class PaymentDialog extends BaseDialog implements AdapterView.OnItemClickListener {
    /**
     * Static, so it outlives any one dialog. Each loadPaymentItems call replaces it with a fresh
     * list.
     */
    private static List<ExtraValues> paymentItems;
    ListView listView;
    TextView titleView;
    PaymentAdapter adapter;

    public static PaymentDialog newInstance() {
        final PaymentDialog paymentDialog = new PaymentDialog();
        PlayOneSDK.getInstance().setCurDlg(paymentDialog);
        return paymentDialog;
    }

    private void initViews(View v) {
        titleView = v.findViewById(R.id.payment_tv_title);
        listView = v.findViewById(R.id.payment_lv_content);
        listView.setOnItemClickListener(this);
        v.findViewById(R.id.payment_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing also calls showIfEnabled() on the floating button manager.
                dismiss();
                PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();
            }
        });
        v.findViewById(R.id.payment_tv_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.webview_contact_us);
                // Acts only when session information has a non-empty support link; otherwise the
                // tap does nothing and the list stays.
                if (SessionInfo.getInstance().getInformation() != null && !TextUtils.isEmpty(SessionInfo.getInstance().getInformation().getSupportLink())) {
                    dismiss();
                    String fullUrl = WebUtils.buildWebViewUrl(SessionInfo.getInstance().getInformation().getSupportLink());
                    WebUtils.showWebViewDialog(PlayOneSDK.getInstance().getActivity(), title, false, fullUrl);
                }
            }
        });
    }

    private void confirmPurchase(final InAppItem item) {
        // Only the confirm button has a listener here, and it starts billing. The payment list
        // stays open behind this dialog.
        ActionDialog.ActionDialogBuilder actionDialog = new ActionDialog.ActionDialogBuilder(getActivity())
                .setTitle("Xác nhận")
                .setMessage(item.getDescription())
                .setOkText("Confirm")
                .setCancelText("Cancel")
                .setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startBillingActivity(item);
                    }
                });
        actionDialog.build().show();
    }

    private void loadPaymentItems() {
        // Each ExtraValues copies one menu section item's action, title, icon and right title. The
        // entries keep the same order as the menu section items.
        List<ActionItem> paymentList = AppConfig.getInstance().getMenuSection().getData();
        paymentItems = new ArrayList<ExtraValues>();
        for (int i = 0; i < paymentList.size(); i++) {
            ExtraValues paymentItem = new ExtraValues();
            paymentItem.setTitle(paymentList.get(i).getTitle());
            paymentItem.setAction(paymentList.get(i).getAction());
            paymentItem.setRightTitle(paymentList.get(i).getRightTitle());
            paymentItem.setIcon(paymentList.get(i).getIcon());
            paymentItems.add(paymentItem);
        }
        // The adapter gets the copies, not the ActionItems. Options such as InAppItem or
        // BrowserLink stay in the menu section and are read again in onItemClick.
        adapter = new PaymentAdapter(getActivity(), paymentItems);
        listView.setAdapter(adapter);
        titleView.setText(AppConfig.getInstance().getMenuSection().getTitle());
    }

    /**
     * Launches MeBillingActivity from the fragment's activity. It passes three extras: the item
     * id, the transaction id, and the public key string from resources, under "item_id",
     * "transaction_id" and "google_inapp_public_key".
     */
    private void startBillingActivity(InAppItem item) {
        String itemId = item.getItemId();
        String transactionId = item.getTransactionId();
        String publicKey = getActivity().getResources().getString(R.string.google_inapp_public_key);
        Intent intent = new Intent(getActivity(), MeBillingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("item_id", itemId);
        bundle.putString("transaction_id", transactionId);
        bundle.putString("google_inapp_public_key", publicKey);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_payment, container, false);
        initViews(view);
        // Must run after initViews, because it writes to listView and titleView, which initViews
        // looks up.
        loadPaymentItems();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the current-dialog reference set in newInstance.
        PlayOneSDK.getInstance().setCurDlg(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row p maps to paymentItems.get(p) for its action and to paymentList.get(p) for its
        // options. Tapping the second row reads index 1 of both. Actions other than pay_inapp and
        // pay_wap are only logged.
        List<ActionItem> paymentList = AppConfig.getInstance().getMenuSection().getData();
        ExtraValues item = paymentItems.get(position);
        DebugLog.logDebug("Item click: " + item.getAction());
        if ("pay_inapp".equalsIgnoreCase(item.getAction())) {
            // The options object is cast to InAppItem, and the list is left open while the
            // confirmation shows.
            confirmPurchase((InAppItem) paymentList.get(position).getOptions());
        } else if ("pay_wap".equalsIgnoreCase(item.getAction())) {
            dismiss();
            // A web payment closes the list first, then casts the options to BrowserLink and signs
            // its link.
            BrowserLink web = (BrowserLink) paymentList.get(position).getOptions();
            String url = WebUtils.buildSignedUrl(web.getLink());
            // Any browser value other than "inside", compared ignoring case, opens the URL outside
            // the app and shows the floating button. "inside" shows it in a square web view titled
            // with the row's title.
            if (!"inside".equalsIgnoreCase(web.getBrowser())) {
                PlayOneSDK.getInstance().showFloatingButton();
                WebUtils.openUrl(getActivity(), url);
            } else {
                WebUtils.showSquareWebViewDialog(getActivity(), item.getTitle(), true, url);
            }
        }
    }
}
