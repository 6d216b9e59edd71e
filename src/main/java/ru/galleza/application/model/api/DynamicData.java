/*
 * Holds three parallel lists of group headers, their child items and their plot items, where index
 * i in each list belongs to the same group. sort reorders all three together: it bundles each
 * index into an InnerModel, sorts the bundles, then clears and refills the original lists, so
 * existing references to those lists see the new order.
 */
package ru.galleza.application.model.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DynamicData
{
    private List<DynamicGroupItem> groupData;
    private List<List<DynamicDataItem>> childData;
    private List<List<DynamicDataItem>> plotData;

    public void setGroupData(List<DynamicGroupItem> groupData)
    {
        this.groupData = groupData;
    }

    public List<DynamicGroupItem> getGroupData()
    {
        return groupData;
    }

    public void setChildData(List<List<DynamicDataItem>> childData)
    {
        this.childData = childData;
    }

    public List<List<DynamicDataItem>> getChildData()
    {
        return childData;
    }

    public void setPlotData(List<List<DynamicDataItem>> plotData)
    {
        this.plotData = plotData;
    }

    public List<List<DynamicDataItem>> getPlotData()
    {
        return plotData;
    }

    /**
     * Сортирует список в согласно сортировке по имени группы
     *
     * @param strings имена групп
     */
    public void sort(final List<String> strings)
    {
        List<InnerModel> models = new ArrayList<>();
        // models.size() is zero here, so every index of groupData is bundled; childData and
        // plotData must be at least as long, or get(i) throws.
        for (int i = models.size(); i < groupData.size(); i++)
        {
            models.add(new InnerModel(groupData.get(i), childData.get(i), plotData.get(i)));
        }

        Collections.sort(models, new Comparator<InnerModel>()
        {
            @Override
            public int compare(InnerModel lhs, InnerModel rhs)
            {
                // The lookup uses the lowercased group name, so strings should hold lowercase
                // names, and a null group name throws. A name missing from strings gets -1 and
                // sorts first. Example: strings ["a","b"] and groups "B","x","A" give 1, -1, 0, so
                // the order becomes x, A, B.
                int lhsIndex = strings.indexOf(lhs.groupData.getGroupName().toLowerCase());
                int rhsIndex = strings.indexOf(rhs.groupData.getGroupName().toLowerCase());
                // indexOf returns -1 up to size minus one, so this subtraction cannot overflow;
                // Collections.sort is stable, so equal indices keep their order.
                return lhsIndex - rhsIndex;
            }
        });

        // All three lists must be mutable, because they are cleared and refilled in place.
        groupData.clear();
        childData.clear();
        plotData.clear();
        for (int i = 0; i < models.size(); i++)
        {
            InnerModel model = models.get(i);
            groupData.add(model.groupData);
            childData.add(model.childData);
            plotData.add(model.plotData);
        }

        models.clear();
    }

    private class InnerModel
    {
        private DynamicGroupItem groupData;
        private List<DynamicDataItem> childData;
        private List<DynamicDataItem> plotData;

        public InnerModel(DynamicGroupItem groupData,
                          List<DynamicDataItem> childData,
                          List<DynamicDataItem> plotData)
        {
            this.groupData = groupData;
            this.childData = childData;
            this.plotData = plotData;
        }
    }
}
