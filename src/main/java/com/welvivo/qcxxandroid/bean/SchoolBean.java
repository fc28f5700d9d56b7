/*
 * Maps one row of the ORMLite table SchoolBean to a serializable object with a database-generated
 * integer key, two string ids, a string name and an integer type, each data column allowing null
 * and each field having a plain getter and setter.
 */
package com.welvivo.qcxxandroid.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "SchoolBean")
public class SchoolBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With generatedId the database assigns this key on insert, so it stays null on a new object
     * until ORMLite creates the row and writes the key back into it.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "cdParentId", canBeNull = true)
    private String cdParentId;

    @DatabaseField(columnName = "cdid", canBeNull = true)
    private String cdid;

    @DatabaseField(columnName = "cdname", canBeNull = true)
    private String cdname;


    @DatabaseField(columnName = "cdType", canBeNull = true)
    private Integer cdType;

    public Integer getCdType() {
        return cdType;
    }

    public void setCdType(Integer cdType) {
        this.cdType = cdType;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCdParentId() {
        return cdParentId;
    }

    public void setCdParentId(String cdParentId) {
        this.cdParentId = cdParentId;
    }

    public String getCdid() {
        return cdid;
    }

    public void setCdid(String cdid) {
        this.cdid = cdid;
    }

    public String getCdname() {
        return cdname;
    }

    public void setCdname(String cdname) {
        this.cdname = cdname;
    }
}
