/*
 * Feeds an expandable list of energy groups. Each group row shows a value in kWh or in the user's
 * currency, a colored progress bar and an icon text. Each child row shows a name, an efficiency
 * rating of up to five leaves, or a tip with a downloaded image. Children are looked up in a map
 * by the group's getPosicion value, not by its list index. Progress bars can animate from zero
 * through a timer that posts to the UI thread; after the group flagged as last, a second timer
 * tells FragEnergy to reset its animation state two seconds later. Tip images are fetched by an
 * AsyncTask, which also stores the bitmap on the child so the tip dialog can receive it.
 */
package com.valrolia.customViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.ModelEnergyChild;
import com.valrolia.mirubee.ModelEnergyGroup;
import com.valrolia.mirubee.NumberProgressBar;
import com.valrolia.mirubee.R;
import com.valrolia.mirubee.TipDialogFragment;
import com.valrolia.mirubee.Utils;
import com.valrolia.mirubee_b.FragEnergy;
import com.valrolia.model.Tip;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CustomExpandableListAdapter_Energy extends BaseExpandableListAdapter {

    private Context _context;
    Resources rg;
    private List<ModelEnergyGroup> _listDataHeader; // header titles
    // child data keyed by group position
    HashMap<Integer, List<ModelEnergyChild>> _listDataChild;
    /**
     * FechaMostra and sFormatFecha are only passed to FragEnergy, to decide whether bars animate
     * and to reset that animation state.
     */
    private Date FechaMostra;
    private String sFormatFecha = "d";
    /**
     * Unit marker read by getGroupView to choose between the kWh suffix and the user's currency.
     */
    private String type = "k";

    public CustomExpandableListAdapter_Energy(Context context, Resources rg, List<ModelEnergyGroup> listDataHeader,
                                              HashMap<Integer, List<ModelEnergyChild>> listChildData, Date _fm, String _FormaFecha) {
        this._context = context;
        this.rg = rg;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.FechaMostra = _fm;
        this.sFormatFecha = _FormaFecha;
    }

    public void setType(String _type) {
        this.type = _type;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        ModelEnergyGroup Grup = this._listDataHeader.get(groupPosition);
        // A group whose getPosicion has no entry in the map makes this throw a
        // NullPointerException; getChildrenCount has the same lookup.
        return this._listDataChild.get(Grup.getPosicion()).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ModelEnergyChild mec = (ModelEnergyChild) getChild(groupPosition, childPosition);

        LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);



        // The child type is chosen by which field is set, checked in the order name, ratio, tip; a
        // child with none of them gets an empty name row. Each case inflates a fresh layout and
        // ignores convertView, using the "_ultimo" variant for the last child of the group.
        if (mec.getName() != null) {
            if (!isLastChild) {
                convertView = infalInflater.inflate(R.layout.list_item_name, null);
            } else {
                convertView = infalInflater.inflate(R.layout.list_item_name_ultimo, null);
            }

            TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
            txtListChild.setText(mec.getName());

        } else if (mec.getRatio() != null) {
            if (!isLastChild) {
                convertView = infalInflater.inflate(R.layout.list_item_ratio, null);
            } else {
                convertView = infalInflater.inflate(R.layout.list_item_ratio_ultimo, null);
            }

            ImageView iv = (ImageView) convertView.findViewById(R.id.icon_alarm);
            ImageView ratio1 = (ImageView) convertView.findViewById(R.id.ratio1);
            ImageView ratio2 = (ImageView) convertView.findViewById(R.id.ratio2);
            ImageView ratio3 = (ImageView) convertView.findViewById(R.id.ratio3);
            ImageView ratio4 = (ImageView) convertView.findViewById(R.id.ratio4);
            ImageView ratio5 = (ImageView) convertView.findViewById(R.id.ratio5);

            // A rating of 0 hides the label and all icons. A positive rating makes the alarm icon
            // open an efficiency info dialog, which is shown only when the context is a
            // FragmentActivity.
            if (mec.getRatio() != null && mec.getRatio() != 0) {
                iv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (_context instanceof FragmentActivity) {
                            FragmentActivity fa = (FragmentActivity) _context;

                            Drawable bmp = Utils.getFondoBlur(fa, rg);

                            DialogFragment frag = TipDialogFragment.newInstance(new Tip(rg.getString(R.string.eficencia), rg.getString(R.string.enrgy_info_ratio), null), bmp, null);
                            frag.setStyle(R.style.Dialog_No_Border, R.style.Dialog_No_Border);
                            frag.show(fa.getSupportFragmentManager(), "dialog");
                        }
                    }
                });
            } else {
                //Sense ràtio: amaguem el text i les icones de la fila
                ((TextView)convertView.findViewById(R.id.lblListItem)).setVisibility(View.INVISIBLE);
                iv.setVisibility(View.INVISIBLE);
                ratio1.setVisibility(View.INVISIBLE);
                ratio2.setVisibility(View.INVISIBLE);
                ratio3.setVisibility(View.INVISIBLE);
                ratio4.setVisibility(View.INVISIBLE);
                ratio5.setVisibility(View.INVISIBLE);
            }

            // Leaves light cumulatively: a rating of 3 passes the first three checks, so ratio1 to
            // ratio3 get the filled leaf while ratio4 and ratio5 keep the image from the freshly
            // inflated layout.
            if (mec.getRatio() >= 1) {

                ratio1.setImageDrawable(rg.getDrawable(R.drawable.fulla_on));
            }
            if (mec.getRatio() >= 2) {

                ratio2.setImageDrawable(rg.getDrawable(R.drawable.fulla_on));
            }

            if (mec.getRatio() >= 3) {
                ratio3.setImageDrawable(rg.getDrawable(R.drawable.fulla_on));
            }

            if (mec.getRatio() >= 4) {
                ratio4.setImageDrawable(rg.getDrawable(R.drawable.fulla_on));
            }

            if (mec.getRatio() >= 5) {
                ratio5.setImageDrawable(rg.getDrawable(R.drawable.fulla_on));
            }
        }
        else if (mec.getTip() != null) {

            final Tip tip = mec.getTip();

            // The image URL is a fixed base followed by the tip's image name.
            String urlImage = "http://app.vendor.example/CI_app/images/" + tip.getImage();
            if (!isLastChild) {
                convertView = infalInflater.inflate(R.layout.list_item_tip, null);
            } else {
                convertView = infalInflater.inflate(R.layout.list_item_tip_ultimo, null);
            }

            TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
            txtListChild.setText(tip.getTitle().toString());

            Button mas_info = (Button) convertView.findViewById(R.id.mas_info);
            // The Eurosti font is applied to the more-info button only on API 21 and 22.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
                // This cast, and the one in the click handler below, require the adapter's context
                // to be a FragmentActivity.
                mas_info.setTypeface(Typeface.createFromAsset(((FragmentActivity) _context).getAssets(), "Eurosti.TTF"));

            }
            mas_info.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    FragmentActivity fa = (FragmentActivity) _context;

                    Drawable bmp = Utils.getFondoBlur(fa, rg);

                    // The dialog receives whatever bitmap UpdateImage has stored on the child at
                    // the moment of the click.
                    DialogFragment frag = TipDialogFragment.newInstance(tip, bmp, mec.getBitmap());
                    frag.setStyle(R.style.Dialog_No_Border, R.style.Dialog_No_Border);
                    frag.show(fa.getSupportFragmentManager(), "dialog");
                }
            });

            ImageView iv = (ImageView) convertView.findViewById(R.id.image);
            // A download starts on every bind of a tip row, because a new view is created each
            // time.
            new UpdateImage(iv, mec).execute(urlImage);

        } else {
            convertView = infalInflater.inflate(R.layout.list_item_name, null);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ModelEnergyGroup Grup = this._listDataHeader.get(groupPosition);
        return this._listDataChild.get(Grup.getPosicion()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ModelEnergyGroup em = (ModelEnergyGroup) getGroup(groupPosition);

        LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalInflater.inflate(R.layout.list_group_seperator, null);

        // Rounds to two decimals before formatting: for example, 3.456 becomes 345.6, rounds to
        // 346, and gives 3.46.
        double mValor = Math.round(em.getValor() * 100.0) / 100.0d;
        DecimalFormat m_format = new DecimalFormat("0.00");
        String valor = "";

        if (type == "k") {
            valor = m_format.format(mValor) + " kWh";
        } else valor = m_format.format(mValor) + " " + SingletonMirubee.getInstance().getUserCurrency();

        ((TextView)convertView.findViewById(R.id.lblListHeader)).setText(valor);

        NumberProgressBar npb = (NumberProgressBar) convertView.findViewById(R.id.progressBar);
        Integer Progres = em.getProgress();
        // Color.parseColor throws IllegalArgumentException if the group's color string cannot be
        // parsed.
        int intColor = Color.parseColor(em.getColor());

        npb.setReachedBarColor( intColor);

        // The tag carries the target progress, which the animation reads back on every tick.
        npb.setTag(Progres);
        // When animation is allowed for this date and format, the bar climbs from zero; otherwise
        // it jumps straight to its value. Only the row flagged last schedules the reset.
        if (FragEnergy.MostrarAnimacionBarra(FechaMostra, sFormatFecha)) {
            AnnimationBar(Progres, npb, _context);
            if (em.getIsLast()) {
                //Després de l'últim grup, reseteja el control d'animació
                ResetejarControlAnimationBar(FechaMostra, sFormatFecha);
            }
        } else {
            npb.setProgress(Progres);
        }


        LinearLayout layout_image = (LinearLayout) convertView.findViewById(R.id.ln_left);
        Drawable d = rg.getDrawable(R.drawable.drw_energy);
        // SRC_IN tints the drawable's shape with the group color.
        d.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
        layout_image.setBackground(d);


        TextView tvImage = (TextView)convertView.findViewById(R.id.image);

        tvImage.setText(em.getImagen());


        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }


    //Reseteja el control d'animació de la barra al cap de 2 segons
    private static void ResetejarControlAnimationBar(Date _Fecha, String _ModoFormato) {
        final Date fecha = _Fecha;
        final String _ModFormato = _ModoFormato;
        // The timer is scheduled at a fixed rate but cancels itself on its first run after 2000
        // ms, so the reset happens once; it runs on the timer thread, not the UI thread.
        final java.util.Timer t = new java.util.Timer();
        t.scheduleAtFixedRate(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        t.cancel();
                        FragEnergy.ResetearAnimacionBarra(fecha, _ModFormato);
                    }
                },
                2000,
                10);
    }

    private static void AnnimationBar(Integer Progres, final NumberProgressBar pBar, final Context _cont) {
        // A target of zero or less skips the timer and is set directly.
        if (Progres > 0) {
            pBar.setProgress(0);
            final Timer t = new Timer();
            // Every 10 ms the bar advances by one on the UI thread until it reaches the target
            // held in the tag, so a target of 40 takes about 400 ms. Reaching the target cancels
            // the timer and sets the exact value. The cast below requires an Activity context.
            t.scheduleAtFixedRate(
                    new TimerTask() {
                        public void run() {
                            ((Activity) _cont).runOnUiThread(new Runnable() {
                                public void run() {
                                    Integer int_hasta = (Integer) pBar.getTag();
                                    Integer int_val = pBar.getProgress();
                                    int_val++;
                                    pBar.setProgress(int_val);
                                    pBar.getReachedBarColor();

                                    if (int_val >= int_hasta) {
                                        t.cancel();
                                        pBar.setProgress(int_hasta);
                                    }
                                }
                            });
                        }
                    },
                    0,
                    10);
        } else {
            pBar.setProgress(Progres);
        }
    }


    private class UpdateImage extends AsyncTask<String, Void, Bitmap> {
        ImageView img;
        ModelEnergyChild mec;

        public UpdateImage(ImageView _img, ModelEnergyChild _mec) {

            img = _img;
            mec = _mec;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Opens the URL and decodes the stream. Any exception leaves the result null, which
         * onPostExecute then sets as an empty image and stores on the child.
         */
        protected Bitmap doInBackground(String... urls) {

            String urlDisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urlDisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // Si falla la descàrrega, la imatge queda a null
            }
            return mIcon11;
        }

        /**
         * Runs on the UI thread, so both the image view and the child are updated there.
         */
        protected void onPostExecute(Bitmap result) {
            img.setImageBitmap(result);
            mec.setBitmap(result);
        }
    }
}
