/*
 * Declares the one factory method that builds a Fetcher for a DataSource and a parser.
 */
package fetch;

import parse.Parser;

import util.DataSource;

public interface FetcherFactory {
    Fetcher create(DataSource source, Parser<?, ?, ?> parser);
}
