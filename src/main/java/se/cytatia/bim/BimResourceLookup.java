/*
 * Maps a ticket-type icon id from TicketType to a drawable resource for that traveller type.
 */
package se.cytatia.bim;

import se.cytatia.bim.domain.model.TicketType;

public class BimResourceLookup
{
    public static int getResIdForTicketType(int type)
    {
        int id;
        switch(type)
        {
            case TicketType.ICON_ID_ADULT:
                id = R.drawable.travel_type_adult;
                break;
            case TicketType.ICON_ID_CHILD:
                id = R.drawable.travel_type_child;
                break;
            case TicketType.ICON_ID_DUO:
                id = R.drawable.travel_type_duo_family;
                break;
            // Any id other than adult, child or duo falls back to the default travel-type
            // drawable.
            default:
                id = R.drawable.travel_type_default;
        }
        return id;
    }
}
