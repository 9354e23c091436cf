package com.nortebex.jdbc.kv;

import com.nortebex.support.WarningChain;

// The warnings of a get, chained in the order they came
class SQLWarningChainer extends WarningChain
{
}
