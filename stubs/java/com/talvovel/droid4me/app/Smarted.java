// Stand-in for the droid4me framework: a component carrying an aggregate.
package com.talvovel.droid4me.app;

public interface Smarted<A>
{

  A getAggregate();

}
