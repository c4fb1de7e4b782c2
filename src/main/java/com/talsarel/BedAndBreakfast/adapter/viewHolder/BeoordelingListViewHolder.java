/*
 * Holds every view of one rating entry: three spinner-named fields, name and email, thirteen
 * RatingBars each paired with a number TextView, plus and min texts with their titles, and a
 * label. It has no logic, and each field is null until a caller assigns it.
 */
package com.talsarel.BedAndBreakfast.adapter.viewHolder;

import android.widget.RatingBar;
import android.widget.TextView;

public class BeoordelingListViewHolder {

    /**
     * Despite their names, these three fields are TextViews, not Spinner widgets.
     */
    public TextView spinnerMonth;
    public TextView spinnerProfiel;
    public TextView spinnerTypePlaats;
    /**
     * From here on, each RatingBar field is followed by a TextView with the same name plus Number.
     */
    public RatingBar userratingRateHuuraccommodatieStandplaats;
    public TextView userratingRateHuuraccommodatieStandplaatsNumber;

    public RatingBar userratingRateAlgemeen;
    public TextView userratingRateAlgemeenNumber;


    public TextView userratingName;
    public TextView userratingEmail;

    public RatingBar userratingRateComfort;
    public TextView userratingRateComfortNumber;


    public RatingBar userratingRateOmgeving;
    public TextView userratingRateOmgevingNumber;

    public RatingBar userratingRatePersoneel;
    public TextView userratingRatePersoneelNumber;


    public RatingBar userratingRateSchoonmaak;
    public TextView userratingRateSchoonmaakNumber;


    public RatingBar userratingRateEetgelegenheid;
    public TextView userratingRateEetgelegenheidNumber;

    public RatingBar userratingRateActiviteitenAnimatie;
    public TextView userratingRateActiviteitenAnimatieNumber;


    public RatingBar userratingRateMilieuvriendelijkheid;
    public TextView userratingRateMilieuvriendelijkheidNumber;

    public RatingBar userratingRatePrijsKwaliteit;
    public TextView userratingRatePrijsKwaliteitNumber;

    public RatingBar userratingRateActiviteitenVoorDeKinderen;
    public TextView userratingRateActiviteitenVoorDeKinderenNumber;

    public RatingBar userratingRateVoorzieningenCamping;
    public TextView userratingRateVoorzieningenCampingNumber;

    public RatingBar userratingRateZwemplezier;
    public TextView userratingRateZwemplezierNumber;

    /**
     * The plus and min texts each have a separate title TextView.
     */
    public TextView userratingPlusPunten;
    public TextView userratingPlusPuntenTitle;


    public TextView userratingMinPunten;
    public TextView userratingMinPuntenTitle;

    public TextView userratingBeoordelingLabel;


}
