/*
 * Kinds of synced data, each carrying the lowercase name the server uses; Revision stores this
 * name and matches on it.
 */
package ru.galleza.application.model;

public enum RevisionType
{
    CITY("city"), OFFICE("office"), TESTGROUP("testgroup"), OFFICESERVICE("officeservice"), TEST("test"), PRICE("price"), VNDINFO("vndinfo");

    private String serverName;

    private RevisionType(String serverName)
    {
        this.serverName = serverName;
    }

    public String getServerName()
    {
        return serverName;
    }

}
