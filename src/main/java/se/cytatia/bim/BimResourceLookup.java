package se.cytatia.bim;

public class BimResourceLookup
{
    /**
     * Maps ticket type 1, 2 or 3 to its drawable; every other value, including 0 and negatives,
     * gets the default icon.
     */
    public static int getResIdForTicketType(int type)
    {
        int id;
        switch(type)
        {
            case 1:
                id = R.drawable.travel_type_adult;
                break;
            case 2:
                id = R.drawable.travel_type_child;
                break;
            case 3:
                id = R.drawable.travel_type_duo_family;
                break;
            default:
                id = R.drawable.travel_type_default;
        }
        return id;
    }
}
