package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The routines of a schema that share one name (after HSQLDB's RoutineSchema).
 */
public class CatalogItem implements CatalogEntry {

    private final ColumnRef name;
    private final int type;
    private final List<Member> members = new ArrayList<>();

    public CatalogItem(ColumnRef name, int type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public ColumnRef getName() {
        return name;
    }

    @Override
    public int getType() {
        return type;
    }

    void addMember(Member member) {
        members.add(member);
    }

    public Member[] getMembers() {
        return members.toArray(new Member[0]);
    }
}
