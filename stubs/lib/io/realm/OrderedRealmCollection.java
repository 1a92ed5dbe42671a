// Stand-in for the Realm library (in-memory store; the served Realm needs native code and a bytecode transformer): an ordered, live collection of stored objects.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
