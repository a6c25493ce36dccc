/*
 * Reads one item of the comets response list as an object and turns it into a Comet. It uses the
 * comet mapper held by the CometsDataMapper given at construction, so every item reuses that one
 * mapper.
 */
package apollo.queries;

import com.apollographql.apollo.api.internal.ResponseReader;

public class CometListReader implements ResponseReader.ListReader<CometsQuery.Comet> {

    public final CometsQuery.CometsData.CometsDataMapper mapper;

    public CometListReader(CometsQuery.CometsData.CometsDataMapper mapper) {
        this.mapper = mapper;
    }

    // Each list item is a comet object, read with the mapper's shared comet mapper.
    @Override
    public CometsQuery.Comet read(ResponseReader.ListItemReader listItemReader) {
        return listItemReader.readObject(new ResponseReader.ObjectReader<CometsQuery.Comet>() {
            @Override
            public CometsQuery.Comet read(ResponseReader reader) {
                return mapper.cometFieldMapper.map(reader);
            }
        });
    }
}
