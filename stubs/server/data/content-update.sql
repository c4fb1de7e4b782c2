-- Newer content database that the replacement server offers for download (GetDatabaseInfo ->
-- DatabaseLocation http://services.mpw.example/files/bandb.db): the app's content database
-- (src/main/db/content.sql) plus one new B&B, ID 109, in a city the shipped database lacks (Mechelen).
-- Remake stubs/server/data/bandb.db from the project root with:
--   rm -f stubs/server/data/bandb.db && cat src/main/db/content.sql stubs/server/data/content-update.sql | sqlite3 stubs/server/data/bandb.db

-- ID, prefix, name, description, photoUrl, maxPhotos, videoUrl, lat, lon, poispread, address, city, region,
-- normalizedRegion, normalizedSearchString, normalizedDestSearchString, country, countryCode, priceInEuro, valuta, hasPrice
INSERT INTO POIs VALUES (109, NULL, 'Sint-Romboutshof',
	'Nieuw: stadswoning met binnentuin in de schaduw van de Sint-Romboutstoren. Twee kamers en een ontbijt met streekproducten.',
	'http://www.photos.example/Photos/109-%d.jpg', 2, NULL, 51.0257, 4.4776, 9,
	'Befferstraat 21', 'Mechelen', 'Vlaanderen', 'vlaanderen', 'sint-romboutshof', 'mechelen',
	'België', 'BE', 89.0, 'EUR', 1);

INSERT INTO POIValues VALUES (109, 3000, '2800');
INSERT INTO POIValues VALUES (109, 3010, 'www.sintromboutshof.example');
INSERT INTO POIValues VALUES (109, 3020, 'info@sintromboutshof.example');
INSERT INTO POIValues VALUES (109, 3030, '+32 15 123456');
INSERT INTO POIValues VALUES (109, 3110, '<b>Voorzieningen</b><br>Binnentuin<br>Lift<br>Gratis wifi');
INSERT INTO POIValues VALUES (109, 4301, '75');
INSERT INTO POIValues VALUES (109, 4302, '75');
INSERT INTO POIValues VALUES (109, 4303, '89');
INSERT INTO POIValues VALUES (109, 4304, '99');
INSERT INTO POIValues VALUES (109, 800, '1');
INSERT INTO POIValues VALUES (109, 804, '1');
INSERT INTO POIValues VALUES (109, 20001, '1');
INSERT INTO POIValues VALUES (109, 20002, '0');
INSERT INTO POIValues VALUES (109, 20003, '1');

INSERT INTO ProductCampsites VALUES (109, 10100);
