package com.fennotro.security.dataauth;

/**
* Data authorization that uses the default behaviour of DataAuth unchanged.
*/
public class SimpleDataAuth extends DataAuth
{
}
