/*
 * Shows one technician row of a line item, with name, pay hours and actual hours, and lets the
 * user edit or remove it. When editing is allowed, setTech fills the labels and attaches a click
 * handler that opens an edit dialog. Rows already saved also get a long-click handler that deletes
 * them. Both handlers run their write through SQLHelper and then call the OnInputCompleteListener
 * so the owner can reload. A LineItemTechsID of "NULL" marks an unstored row, whose dialog starts
 * blank and which gets no delete handler.
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class LineItemTechView extends LinearLayout {

    private Context context;
    private View view;

    private TextView TechNameTextView;
    private TextView PayTextView;
    private TextView ActualTextView;

    /**
     * The same object setTech received; the technician picker writes EmployeeID and TechName into
     * it directly, so getTech reflects a new pick.
     */
    private LineItemTech Technician;
    /**
     * Defaults to true; setTech reads it to decide which handlers to attach, so setEditable must
     * be called before setTech to have any effect.
     */
    private boolean IsEditable = true;
    private OnInputCompleteListener listener;

    public LineItemTechView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as root attaches the layout's views to this LinearLayout, which is
        // why findViewById below finds them.
        view = inflater.inflate(R.layout.layout_lineitemtech_item, this);
        this.context = context;

        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(view, font);

        TechNameTextView = (TextView)findViewById(R.id.TechNameTextView);
        PayTextView = (TextView)findViewById(R.id.PayTextView);
        ActualTextView = (TextView)findViewById(R.id.ActualTextView);
    }

    public void setTech(LineItemTech tech) {

        Technician = tech;

        TechNameTextView.setText(tech.TechName);
        PayTextView.setText("Pay: " + Utilities.formatFloat(tech.HoursPay));
        ActualTextView.setText("Act: " + Utilities.formatFloat(tech.HoursActual));

        if(IsEditable) {
            this.setOnClickListener(new LineItemTechViewClick());

            // Rows marked "NULL" have nothing stored to delete, so only saved rows get the
            // long-press handler.
            if(!Technician.LineItemTechsID.equals("NULL")) {
                this.setOnLongClickListener(new LineItemTechViewLongClick());
            }
        }
    }

    public LineItemTech getTech() {

        return Technician;
    }

    public void setEditable(boolean value) {

        IsEditable = value;
    }

    public void setInputCompleteListener(OnInputCompleteListener listener) {

        this.listener = listener;
    }

    /**
     * Normalises typed hours through BigDecimal: " 1.50 " gives "1.50", "1e1" gives "10", and
     * empty or non-numeric text gives null. The result only ever holds digits, an optional minus
     * sign and a decimal point, so it goes into the SQL text as a numeric literal.
     */
    private static String toHoursLiteral(String text) {

        try {
            return new BigDecimal(text.trim()).toPlainString();
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    class LineItemTechViewClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            AlertDialog.Builder Builder = new AlertDialog.Builder(context);

            LayoutInflater inf = LayoutInflater.from(context);
            View dialogView = inf.inflate(R.layout.activity_lineitemtech, null);

            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
            Utilities.applyFonts(dialogView, font);
            Builder.setView(dialogView);

            final EditText TechnicianEditText = (EditText) dialogView.findViewById(R.id.TechnicianEditText);
            final EditText ActualHoursEditText = (EditText) dialogView.findViewById(R.id.ActualHoursEditText);
            final EditText PayHoursEditText = (EditText) dialogView.findViewById(R.id.PayHoursEditText);

            // An unsaved row opens blank; a saved one shows its stored name and its hours
            // formatted by Utilities.formatFloat.
            if (Technician.LineItemTechsID.equals("NULL")) {

                TechnicianEditText.setText("");
                ActualHoursEditText.setText("");
                PayHoursEditText.setText("");
            } else {

                TechnicianEditText.setText(Technician.TechName);
                ActualHoursEditText.setText(Utilities.formatFloat(Technician.HoursActual));
                PayHoursEditText.setText(Utilities.formatFloat(Technician.HoursPay));
            }

            TechnicianEditText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    SQLHelper helper = new SQLHelper(context);
                    helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {

                        @Override
                        public void onQueryComplete(CDataRowSet rs) {

                            // Both lists are filled in step, so the index the picker reports picks
                            // the matching id and name from EmployeeList.
                            final ArrayList<KeyValue> EmployeeList = new ArrayList<KeyValue>();

                            ArrayList<String> nameList = new ArrayList<String>();

                            try {

                                while (rs.next()) {
                                    EmployeeList.add(new KeyValue(String.valueOf(rs.getInt("TechnicianID")), rs.getString("Technician")));
                                    nameList.add(rs.getString("Technician"));
                                }

                            } catch (Exception ex) {

                                ex.printStackTrace();
                            }

                            if (EmployeeList.size() > 0) {
                                AlertDialog.Builder Builder = new AlertDialog.Builder(context);
                                Builder.setItems(nameList.toArray(new String[nameList.size()]), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int pos) {

                                        TechnicianEditText.setText(EmployeeList.get(pos).value);
                                        // The choice is written into Technician right away, before
                                        // OK is pressed; the insert-or-update later reads
                                        // EmployeeID from it.
                                        Technician.EmployeeID = EmployeeList.get(pos).key;
                                        Technician.TechName = EmployeeList.get(pos).value;
                                        dialog.dismiss();
                                    }
                                });

                                Builder.setNegativeButton("Cancel", null);
                                Builder.setTitle("Technician");
                                Builder.show();
                            }
                        }
                    });

                    helper.fill(getResources().getString(R.string.sql_select_technicians));
                }
            });

            // The real OK handler is attached after show; this empty listener only makes the
            // dialog create the button.
            Builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            Builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Either field may hold focus, so the keyboard is hidden against each one's
                    // window token before closing.
                    imm.hideSoftInputFromWindow(ActualHoursEditText.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(PayHoursEditText.getWindowToken(), 0);

                    dialog.dismiss();
                }
            });

            Builder.setTitle("Labor Technician");

            final AlertDialog dialog = Builder.create();
            dialog.show();

            // Applied after show so the dialog window exists; it keeps the keyboard hidden when
            // the dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (theButton != null) {

                // Replacing the button's own click listener stops AlertDialog's automatic dismiss,
                // so invalid hours leave the dialog open and a valid save closes it only once the
                // query completes.
                theButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        final String actualHours = toHoursLiteral(ActualHoursEditText.getText().toString());
                        final String payHours = toHoursLiteral(PayHoursEditText.getText().toString());

                        // Both hours must parse; for example, actual "2" with pay "" fails because
                        // the empty pay field gives null.
                        if (actualHours != null && payHours != null)
                        {
                            SQLHelper helper = new SQLHelper(context);
                            helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                                public void onQueryComplete(CDataRowSet rs) {

                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(ActualHoursEditText.getWindowToken(), 0);
                                    imm.hideSoftInputFromWindow(PayHoursEditText.getWindowToken(), 0);

                                    if (listener != null) {
                                        listener.onInputComplete();
                                    }

                                    // Dismissed only here, after the write has returned and the
                                    // owner has been told.
                                    dialog.dismiss();
                                }
                            });

                            // String.format fills placeholders by position, so this argument order
                            // must match the placeholders in the resource string.
                            helper.fill(String.format(
                                    getResources().getString(R.string.sql_insert_or_update_lineitem_techs),
                                    Technician.LineItemTechsID,
                                    Technician.LineItemID,
                                    Technician.EmployeeID,
                                    actualHours,
                                    payHours));
                        } else {

                            Toast.makeText(context, "You must enter valid hours", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Attached only to saved rows; the Yes button deletes the row by its LineItemTechsID and then
     * notifies the listener so the owner can rebuild its list.
     */
    class LineItemTechViewLongClick implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {

            AlertDialog.Builder Builder = new AlertDialog.Builder(context);

            Builder.setTitle("Remove Technician");
            Builder.setMessage("Are you sure you want to "
                    + "remove this technician?");
            Builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {

                            SQLHelper helper = new SQLHelper(context);
                            helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                                public void onQueryComplete(CDataRowSet rs) {

                                    if(listener != null) {

                                        listener.onInputComplete();
                                    }
                                }
                            });

                            helper.fill(String.format(getResources().getString(R.string.sql_delete_lineitem_techs), Technician.LineItemTechsID));
                        }
                    });
            Builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = Builder.create();
            alert.show();

            // Returning true consumes the long press, so the ordinary click dialog does not open
            // as well.
            return true;
        }
    }

    /**
     * Called after the edit dialog's write or the delete query completes, so the owner can reload
     * its rows.
     */
    public interface OnInputCompleteListener {
        void onInputComplete();
    }
}
