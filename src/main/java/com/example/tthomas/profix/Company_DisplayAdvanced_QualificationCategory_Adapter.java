/*
 * Renders a mixed list of qualification objects and trade-category objects as folding cells in a
 * list view. getView inflates a fresh FoldingCell on every call. It picks the cell's back colour,
 * left-square colour and icon from the item's class and, for qualifications, from its category. It
 * then fills the folded title and subtitle and the unfolded description text. The positions that
 * should appear unfolded live in a set that callers update through registerToggle, registerFold
 * and registerUnfold. getView reads that set so an unfolded cell is unfolded again whenever it is
 * rebuilt.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.tthomas.profix.foldingcell.FoldingCell;

import java.util.HashSet;
import java.util.List;

public class Company_DisplayAdvanced_QualificationCategory_Adapter extends ArrayAdapter<Object> {

    public Context context;
    /**
     * The set stores list positions, not items. If items are inserted or removed, the stored
     * positions are not shifted, so the unfolded state stays with the index.
     */
    private HashSet<Integer> unfoldedIndexes = new HashSet<>();
    private View.OnClickListener defaultRequestBtnClickListener;

    public Company_DisplayAdvanced_QualificationCategory_Adapter(Context context, List<Object> objects) {
        // Resource id 0 is passed because getView inflates its own layout and never relies on
        // ArrayAdapter's default row view.
        super(context, 0, objects);

        this.context = context;
    }

    // View lookup cache
    private static class ViewHolder {
        RelativeLayout leftSquare;
        ImageView typeIcon;
        RelativeLayout rightArea;
        TextView primaryText;
        TextView secondaryText;
        /**
         * backFlipColor is 0 until a colour has been chosen for the cell.
         */
        int backFlipColor = 0;
        LinearLayout linearLayoutUnfoldedRoot;
        RelativeLayout relativeLayoutUnfoldedSection1;
        RelativeLayout relativeLayoutUnfoldedSection2;
        RelativeLayout relativeLayoutUnfoldedSection3;
        TextView unfoldedQualDescription;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Object obj = getItem(position);
        FoldingCell cell = (FoldingCell) convertView;
        ViewHolder viewHolder = new ViewHolder();
        // a fresh cell is always inflated, the recycled view is not reused
        LayoutInflater vi = LayoutInflater.from(getContext());
        cell = (FoldingCell) vi.inflate(R.layout.layout_qual_cred, parent, false);
        // binding view parts to view holder

        //determine the correct color to flip to
        int color = ContextCompat.getColor(this.context, R.color.acdFipBack);
        // The colour starts as acdFipBack and is then chosen by item kind. Qualifications of type
        // certification, experience, insurance or license each get their own colour. A
        // qualification whose type is trade_category keeps the default. Any trade-category object
        // gets acdTradeCat. A null item keeps the default.
        if (viewHolder.backFlipColor > 0)
            color = viewHolder.backFlipColor;
        else if (obj != null) {
            if (obj instanceof Company_DisplayAdvanced_Qualification_Class) {
                // A qualification's type must be non-null, because equals is called on it.
                Company_DisplayAdvanced_QualificationCategory_Enum tempType = ((Company_DisplayAdvanced_Qualification_Class) obj).getType();
                if (tempType.equals(Company_DisplayAdvanced_QualificationCategory_Enum.certification)) {
                    color = ContextCompat.getColor(this.context, R.color.acdCert);
                } else if (tempType.equals(Company_DisplayAdvanced_QualificationCategory_Enum.experience)) {
                    color = ContextCompat.getColor(this.context, R.color.acdExperience);
                } else if (tempType.equals(Company_DisplayAdvanced_QualificationCategory_Enum.insurance)) {
                    color = ContextCompat.getColor(this.context, R.color.acdInsurance);
                } else if (tempType.equals(Company_DisplayAdvanced_QualificationCategory_Enum.license)) {
                    color = ContextCompat.getColor(this.context, R.color.acdLicense);
                }
            } else if (obj instanceof Company_DisplayAdvanced_TradeCategory_Class) {
                color = ContextCompat.getColor(this.context, R.color.acdTradeCat);
            }
        }
        viewHolder.backFlipColor = color;
        // The chosen colour has to be known before this call, which is why the colour logic runs
        // first.
        cell.initialize(1100, color, 2);
        viewHolder.leftSquare = (RelativeLayout) cell.findViewById(R.id.leftSquare);
        viewHolder.typeIcon = (ImageView) cell.findViewById(R.id.typeIcon);
        viewHolder.rightArea = (RelativeLayout) cell.findViewById(R.id.rightArea);
        viewHolder.primaryText = (TextView) cell.findViewById(R.id.primaryText);
        viewHolder.secondaryText = (TextView) cell.findViewById(R.id.secondaryText);

        cell.setTag(viewHolder);

        // A null item returns a cell with only its colour set. Its texts and icon stay as the
        // layout defines them.
        if (null == obj)
            return cell;

        // bind data from selected element to view through view holder
        if (obj instanceof Company_DisplayAdvanced_Qualification_Class) {
            Company_DisplayAdvanced_QualificationCategory_Enum tempType = ((Company_DisplayAdvanced_Qualification_Class) obj).getType();
            // The folded title is the category's description from Utils_EnumMaps. The issuer goes
            // into the subtitle below.
            viewHolder.primaryText.setText(Utils_EnumMaps.getQualCatDesc(tempType));

            if (tempType.equals(Company_DisplayAdvanced_QualificationCategory_Enum.certification)) {
                // The left-square colours match the back colours chosen above, so a cell's front
                // and folded back share one colour per category.
                viewHolder.leftSquare.setBackgroundColor(context.getResources().getColor(R.color.acdCert));
                viewHolder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.acd_certificate));
            } else if (tempType.equals(Company_DisplayAdvanced_QualificationCategory_Enum.experience)) {
                viewHolder.leftSquare.setBackgroundColor(context.getResources().getColor(R.color.acdExperience));
                viewHolder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.acd_experience));
            } else if (tempType.equals(Company_DisplayAdvanced_QualificationCategory_Enum.insurance)) {
                viewHolder.leftSquare.setBackgroundColor(context.getResources().getColor(R.color.acdInsurance));
                viewHolder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.acd_insurance));
            } else if (tempType.equals(Company_DisplayAdvanced_QualificationCategory_Enum.license)) {
                viewHolder.leftSquare.setBackgroundColor(context.getResources().getColor(R.color.acdLicense));
                viewHolder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.acd_license));
            }
        } else if (obj instanceof Company_DisplayAdvanced_TradeCategory_Class) {

            // The title comes from the object's type, which is trade_category unless setType
            // changed it. The colour and icon below are fixed for every trade-category object
            // whatever its type.
            Company_DisplayAdvanced_QualificationCategory_Enum tempType = ((Company_DisplayAdvanced_TradeCategory_Class) obj).getType();

            viewHolder.primaryText.setText(Utils_EnumMaps.getQualCatDesc(tempType));

            viewHolder.leftSquare.setBackgroundColor(context.getResources().getColor(R.color.acdTradeCat));
            viewHolder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.acd_trade_cat));
        }

        //Now set the rest of the unfolded section data
        TextView unfoldEmbedded_QualDescripton = (TextView) cell.findViewById(R.id.unfoldedQualDescription);

        if (obj instanceof Company_DisplayAdvanced_Qualification_Class) {
            Company_DisplayAdvanced_Qualification_Class qualification = (Company_DisplayAdvanced_Qualification_Class) obj;
            viewHolder.secondaryText.setText(qualification.getIssuer());
            // All four fields are joined on separate lines, e.g. issuer A, limit B, description C
            // and expiry D become "Issuer: A\nLimit: B\nDescription: C\nExpires: D". A null field
            // appears as the text "null".
            unfoldEmbedded_QualDescripton.setText("Issuer: " + qualification.getIssuer() + "\nLimit: " + qualification.getLimit()
                    + "\nDescription: " + qualification.getDescription() + "\nExpires: " + qualification.getExpirationDate());
        } else if (obj instanceof Company_DisplayAdvanced_TradeCategory_Class) {
            Company_DisplayAdvanced_TradeCategory_Class tradeCategory = (Company_DisplayAdvanced_TradeCategory_Class) obj;
            viewHolder.secondaryText.setText(tradeCategory.getTradeCatDesc());
            // For example, description P and license number 7 produce "P\nLicense: 7".
            unfoldEmbedded_QualDescripton.setText(tradeCategory.getTradeCatDesc() + "\nLicense: " + tradeCategory.getLicenseNum());
        }

        // the cell is inflated anew: one registered as unfolded is shown unfolded again
        if (unfoldedIndexes.contains(position))
            cell.toggle(true);

        return cell;
    }



    // simple methods for register cell state changes
    public void registerToggle(int pos) {
        // registerToggle flips one position's membership. For example, position 4 absent is added,
        // and a second call removes it again.
        if (unfoldedIndexes.contains(pos))
            registerFold(pos);
        else
            registerUnfold(pos);
    }

    public void registerFold(int pos) {
        // The int is boxed, so the matching element is removed. Removing a position that is not in
        // the set changes nothing.
        unfoldedIndexes.remove(pos);
    }

    public void registerUnfold(int pos) {
        // Adding a position that is already unfolded leaves the set unchanged.
        unfoldedIndexes.add(pos);
    }

    public View.OnClickListener getDefaultRequestBtnClickListener() {
        return defaultRequestBtnClickListener;
    }

    public void setDefaultRequestBtnClickListener(View.OnClickListener defaultRequestBtnClickListener) {
        this.defaultRequestBtnClickListener = defaultRequestBtnClickListener;
    }
}
