/*
 * Shows a hosted privacy policy page in a WebView on a white rounded card with a close button,
 * dimming the screen behind it. onCreate builds the views through adjustLayout in a fixed order,
 * show animates the card in from origin once it is laid out, and dismiss animates it back toward
 * origin before the real dismissal. The WebView client drops plain http requests and hands other
 * links to outside apps. The card size depends on orientation and device type and is recomputed
 * whenever window focus changes.
 */
package app.ui.dialog;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import c5.Logger;
import c5.ScreenUtils;
import c5.ViewUtils;
import webplayer.PolicyWebView;
import i5.ContentLayout;
import j5.CloseIconDrawable;
import u4.BaseDialog;
import w4.AnimationUtils;
import z4.RoundedCardView;

/**
 * Shows the privacy policy page on a white rounded card with a close button.
 */
public class PrivacyPolicyDialog extends BaseDialog {

    private final String TAG = PrivacyPolicyDialog.class.getSimpleName();

    private RelativeLayout root;
    private RoundedCardView card;
    /**
     * Screen point the card animates in from and back toward; null shows and dismisses without
     * animation.
     */
    private int[] origin;
    /**
     * Holds the WebView and the close button; created in buildCard.
     */
    private ContentLayout container;

    public PrivacyPolicyDialog(Context context, int[] origin) {
        super(context, android.R.style.Theme_Translucent);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Dims the content behind the dialog with a dim amount of 0.7.
        if (getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            if (layoutParams != null) {
                layoutParams.dimAmount = 0.7f;
                getWindow().setAttributes(layoutParams);
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        this.origin = origin;
    }

    /**
     * Order matters: buildCard adds the card to root and creates the container that the WebView
     * and close button go into, and updateCardSize needs the layout params root.addView gave the
     * card.
     */
    private void adjustLayout() {
        createRoot();
        buildCard();
        setupWebView();
        addCloseButton();
        updateCardSize();
    }

    private void setupWebView() {
        PolicyWebView policyWebView = new PolicyWebView(getContext());

        policyWebView.getSettings().setUseWideViewPort(true);
        policyWebView.getSettings().setLoadWithOverviewMode(true);
        policyWebView.getSettings().setSupportZoom(false);
        policyWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        policyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Plain http requests get an empty response with no MIME type, encoding or data,
                // so such resources don't load; other requests load as usual.
                if (url.startsWith("http://")) {
                    return new WebResourceResponse(null, null, null);
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Plain http links are swallowed: returning true stops the WebView and no app is
                // opened.
                if (url.startsWith("http://")) {
                    return true;
                }

                // mailto links go to a mail composer through ACTION_SENDTO; every other link opens
                // in an external viewer. The WebView itself never navigates away from the policy
                // page. With no app to open the link, the tap does nothing.
                try {
                    if (url.startsWith("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG, "No app to open the link: " + e.getMessage());
                }

                return true;
            }
        });

        policyWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves touches to the WebView's own scrolling and link handling.
                return false;
            }
        });

        policyWebView.setLongClickable(true);
        policyWebView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Consumes long clicks, which keeps text from being selected
                return true;
            }
        });

        policyWebView.setVerticalScrollBarEnabled(true);
        policyWebView.setHorizontalScrollBarEnabled(false);
        policyWebView.setScrollbarFadingEnabled(true);

        policyWebView.loadUrl("https://sdk.example/v3policy/");
        policyWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        container.addView(policyWebView, layoutParams);
    }

    /**
     * With an origin, the real dismissal waits for the card's exit animation to end; without one
     * it happens at once.
     */
    @Override
    public void dismiss() {
        if (origin != null) {
            AnimationUtils.animateOut(card, origin, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    PrivacyPolicyDialog.super.dismiss();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
        else {
            super.dismiss();
        }
    }

    private void addCloseButton() {
        Point dimens = ViewUtils.getScreenSize(getContext());
        // The button side is 5.8% of the shorter screen side: 1080 px gives 62.64, truncated to 62
        // px.
        int min = Math.min(dimens.x, dimens.y);
        double percents = 0.058;

        final int closeButtonSize = (int) (min * percents);

        CloseIconDrawable icon = new CloseIconDrawable(getContext(), Color.parseColor("#04a0e1"));

        final ImageView closeButton = new ImageView(getContext());
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setImageDrawable(icon);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationUtils.animatePress(view, 100, new AnimationUtils.ClickCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onEnd() {
                        dismiss();
                    }
                });
            }
        });

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
        // Places the button in the container's top-right corner, 5 dp from the top and right
        // edges.
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.setMargins(0, ViewUtils.dpToPx(getContext(), 5), ViewUtils.dpToPx(getContext(), 5), 0);
        container.addView(closeButton, buttonParams);

        // Transparent area around the close button to enlarge its click target
        RelativeLayout clicksLayout = new RelativeLayout(getContext());
        clicksLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards to the close button so a tap near it runs the same press animation and
                // dismissal.
                closeButton.performClick();
            }
        });
        clicksLayout.setBackgroundColor(Color.TRANSPARENT);

        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                ViewUtils.dpToPx(getContext(), 55),
                ViewUtils.dpToPx(getContext(), 55));

        overlayParams.gravity = Gravity.RIGHT;
        // A 55 dp square at the card's right edge, added after the container so it covers the area
        // around the close button.
        card.addView(clicksLayout, overlayParams);
    }

    @Override
    protected void handleWindowFocusChanged(boolean hasFocus) {
        super.handleWindowFocusChanged(hasFocus);

        // Re-applies the orientation-based card size each time window focus changes.
        updateCardSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adjustLayout();

        // root only exists after adjustLayout has run, so that call must come first.
        setContentView(root);
    }

    @Override
    public void show() {
        super.showDialog();

        // Kept hidden until laid out so the card is not seen before its entry animation starts.
        card.setVisibility(View.INVISIBLE);

        ViewUtils.whenLaidOut(card, new ViewUtils.OnReadyCallback() {
            @Override
            public void onReady() {
                // With an origin the card becomes visible when the animation starts; without one
                // it is shown directly.
                if (origin != null) {

                    AnimationUtils.animateIn(card, origin, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            card.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
                else {
                    PrivacyPolicyDialog.this.card.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void createRoot() {
        root = new RelativeLayout(getContext());
    }

    private void buildCard() {
        card = new RoundedCardView(getContext());

        card.setCardBackgroundColor(Color.WHITE);

        card.setRadius(ViewUtils.dpToPx(getContext(), 4));

        // The same 10 dp is the card's inner padding and its margin inside root, keeping the
        // centred card off the screen edges.
        final int padding = ViewUtils.dpToPx(getContext(), 10);
        card.setPadding(padding, padding, padding, padding);

        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        rootParams.setMargins(padding, padding, padding, padding);
        rootParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        root.addView(card, rootParams);

        container = new ContentLayout(getContext());
        FrameLayout.LayoutParams containerParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        card.addView(container, containerParams);
    }

    /**
     * Portrait: 80% of the short side wide and 50% of the long side tall, so 1080 by 1920 gives
     * 864 by 960. Landscape phones: 80% of the long side wide, height wrapping the content.
     * Landscape tablets: a square whose side is 70% of the long side.
     */
    private void updateCardSize() {
        RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams)card.getLayoutParams();

        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            cardParams.width = (int) (Math.min(ScreenUtils.getScreenDimension(getContext(), true),
                    ScreenUtils.getScreenDimension(getContext(), false)) * .8f);

            cardParams.height = (int) (Math.max(ScreenUtils.getScreenDimension(getContext(), true),
                    ScreenUtils.getScreenDimension(getContext(), false)) * .5f);
        }
        else {

            if (!ScreenUtils.isTablet(getContext())) {
                cardParams.width = (int) (Math.max(ScreenUtils.getScreenDimension(getContext(), true),
                        ScreenUtils.getScreenDimension(getContext(), false)) * .8f);

                cardParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
            else {
                cardParams.width =
                        cardParams.height = (int) (Math.max(ScreenUtils.getScreenDimension(getContext(), true),
                        ScreenUtils.getScreenDimension(getContext(), false)) * .7f);
            }

        }
        // Reassigning the params makes the new size take effect on the next layout pass.
        card.setLayoutParams(cardParams);
    }
}
