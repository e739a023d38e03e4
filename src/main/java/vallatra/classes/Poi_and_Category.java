/*
 * Collects points of interest and their categories into two lists that only grow. The getters
 * return the lists themselves, so changes made through them show up here.
 */
package vallatra.classes;

import java.util.ArrayList;

public class Poi_and_Category {
    // list
    private ArrayList<Poi> poiList = new ArrayList<>();
    private ArrayList<PoiCategory> poiCatList = new ArrayList<>();

    public void addPoi(Poi poi)
    {
        poiList.add(poi);
    }

    public void addPoiCat(PoiCategory poiCat)
    {
        poiCatList.add(poiCat);
    }

    public ArrayList<Poi> getPoiList()
    {
        return poiList;
    }

    public ArrayList<PoiCategory> getPoiCatList()
    {
        return poiCatList;
    }
}
