// Stand-in for the host platform (kd.bos): the kinds of designer metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
