package com.galdalin.trello.cli.objects;

/**
 * A remote Trello object known by its id.
 */
public class RemoteSimpleEntity {
    protected String id;

    public RemoteSimpleEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
