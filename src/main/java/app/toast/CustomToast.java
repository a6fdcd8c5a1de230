/*
 * Builds Android toasts: Builder collects settings, and build() either wraps a caller-supplied
 * view directly or inflates a base layout and fills in the message text, optional left and right
 * icons, position, background and duration before attaching it. Unset numeric settings stay 0, and
 * build() reads 0 as "use the default" for resources and sizes.
 */
package app.toast;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.IconDrawable;

/**
 * Toast showing either a custom view or a base layout with a message and optional left/right icons,
 * created through {@link Builder}.
 */
public class CustomToast extends Toast {

    /**
     * Colour resource used when no text colour is given; the icon branches in build() also fall
     * back to it.
     */
    private static final int defaultTextColor = R.color.white;
    private static final int defaultIconColor = R.color.white;
    private static final int baseLayoutRes = R.layout.toast_base;
    /**
     * Set to true by build() when it installs a caller's view or an inflated custom layout.
     */
    private boolean hasCustomView = false;

    public CustomToast(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String message;
        private ToastPosition position;
        private int textSize;
        private int textColor;
        private int backgroundRes;
        private int duration;
        private String leftIconName;
        private int leftIconColor;
        private String rightIconName;
        private int rightIconColor;

        private View customView;
        private IconDrawable leftIcon;
        private IconDrawable rightIcon;

        /**
         * A positive value is taken as a layout resource id; 0 means none.
         */
        private int customLayoutRes;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Passed to Toast.setDuration; a negative value makes build() use LENGTH_LONG, while an
         * unset value stays 0, which equals Toast.LENGTH_SHORT.
         */
        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public CustomToast build() {
            final CustomToast toast = new CustomToast(context);

            // A supplied view takes precedence over every other setting: message, icons, position
            // and background are not applied in this branch.
            if (customView != null) {
                toast.hasCustomView = true;
                toast.setView(customView);
                toast.setDuration(duration >= 0 ? duration : Toast.LENGTH_LONG);
                return toast;
            } else {
                if (customLayoutRes > 0) {
                    final View customLayout = LayoutInflater.from(context).inflate(customLayoutRes, null, false);
                    toast.hasCustomView = true;
                    toast.setView(customLayout);
                }

                View toastView = LayoutInflater.from(context).inflate(baseLayoutRes, null, false);
                if (message != null) {
                    final TextView textViewToastMain = (TextView) toastView.findViewById(R.id.text_view_toast_main);

                    if (textViewToastMain != null) {
                        // setTextSize(float) uses scaled pixels; 0 keeps the size defined by the
                        // layout.
                        if (textSize > 0) textViewToastMain.setTextSize(textSize);
                        textViewToastMain.setVisibility(View.VISIBLE);
                        textViewToastMain.setText(message);
                        Resources resources = context.getResources();
                        // Resource ids are positive, so 0 marks an unset colour and selects the
                        // default.
                        textViewToastMain.setTextColor(resources.getColor(textColor > 0 ? textColor : defaultTextColor));
                    }
                }

                ImageView rightIconView = (ImageView) toastView.findViewById(R.id.image_view_toast_icon_right);
                ImageView leftIconView = (ImageView) toastView.findViewById(R.id.image_view_toast_icon_left);
                // A ready drawable takes precedence over an icon name. For example, with
                // leftIconName set, textSize 0 and leftIconColor 0, the icon is 35 dp in the
                // default colour.
                if (leftIcon != null) {
                    leftIconView.setImageDrawable(leftIcon);
                } else if (leftIconName != null) {
                    try {
                        leftIconView.setImageDrawable(new IconDrawable(context, leftIconName)
                                .sizeDp(textSize > 0 ? textSize : 35)
                                .colorRes(leftIconColor != 0 ? leftIconColor : defaultTextColor));
                    } catch (Exception e) {
                        // A failure while building the icon is only logged, and the view is still
                        // made visible on the next step.
                        e.printStackTrace();
                    }
                    leftIconView.setVisibility(View.VISIBLE);
                }
                if (rightIcon != null) {
                    rightIconView.setImageDrawable(rightIcon);
                } else if (rightIconName != null) {
                    try {
                        rightIconView.setImageDrawable(new IconDrawable(context, rightIconName)
                                .sizeDp(textSize > 0 ? textSize : 35)
                                .colorRes(rightIconColor != 0 ? rightIconColor : defaultTextColor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rightIconView.setVisibility(View.VISIBLE);
                }
                // Without a position, the toast keeps the platform's default placement.
                if (position != null) {
                    toast.setGravity(position.getGravity(), position.getXOffset(), position.getYOffset());
                }

                // Falls back to the blue toast background when no positive background resource is
                // set.
                toastView.setBackgroundResource(backgroundRes > 0 ? backgroundRes : R.drawable.background_toast_blue);

                toast.setView(toastView);
                toast.setDuration(duration >= 0 ? duration : Toast.LENGTH_LONG);
                return toast;
            }
        }
    }

    /**
     * Gravity flags and offsets that build() passes unchanged to Toast.setGravity.
     */
    public static class ToastPosition {
        private int gravity;
        private int xOffset;
        private int yOffset;

        public int getGravity() {
            return gravity;
        }

        public int getXOffset() {
            return xOffset;
        }

        public int getYOffset() {
            return yOffset;
        }
    }
}
