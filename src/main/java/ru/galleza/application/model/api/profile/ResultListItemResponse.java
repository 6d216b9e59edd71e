/*
 * Holds a list of ResultListItem entries under the field list, which stays null until it is set,
 * with a plain getter and setter.
 */
package ru.galleza.application.model.api.profile;

import java.util.List;

import ru.galleza.application.model.api.ResultListItem;

public class ResultListItemResponse
{
    private List<ResultListItem> list;

    public List<ResultListItem> getList()
    {
        return list;
    }

    public void setList(List<ResultListItem> list)
    {
        this.list = list;
    }
}
