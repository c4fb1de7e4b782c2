-- Content database of the app (POIs, their values, the filter tree, countries, travel info).
-- The app ships it as src/main/assets/bandb.db (string db_name). Remake it from the project root with:
--   rm -f src/main/assets/bandb.db && sqlite3 src/main/assets/bandb.db < src/main/db/content.sql
-- The newer database the replacement server offers is this file plus
-- stubs/server/data/content-update.sql (see the command at the top of that file).
--
-- Column order matters: Poi.fromCursor reads the first 20 POIs columns by index (SELECT * / query(null)),
-- PromotionsList inserts into POIValues without column names, Country.fromCursor reads Countries
-- columns 1 (CountryCode) and 2 (Country).
-- normalized* columns: the text lower-cased with accents stripped (as MpwStringUtils.removeCharExtensionVariations
-- and toLowerCase make of a search string): normalizedSearchString = prefix + name,
-- normalizedDestSearchString = city, normalizedRegion = region.
-- POIs.country holds Countries.Country (the filter's region query compares POIs.country with it).
-- Facility varIDs that the filter tree offers (800, 802, 804, 20000, 20001) only have a row when the
-- value is "1": the filter matches on the row being there.

PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE POIs (
	ID INTEGER PRIMARY KEY,
	prefix TEXT,
	name TEXT,
	description TEXT,
	photoUrl TEXT,
	maxPhotos INTEGER,
	videoUrl TEXT,
	lat REAL,
	lon REAL,
	poispread INTEGER,
	address TEXT,
	city TEXT,
	region TEXT,
	normalizedRegion TEXT,
	normalizedSearchString TEXT,
	normalizedDestSearchString TEXT,
	country TEXT,
	countryCode TEXT,
	priceInEuro REAL,
	valuta TEXT,
	hasPrice INTEGER
);

CREATE TABLE POIValues (
	poiID INTEGER,
	varID INTEGER,
	value TEXT
);
CREATE INDEX POIValues_poiID_varID ON POIValues (poiID, varID);

CREATE TABLE POIVariables (
	ID INTEGER PRIMARY KEY,
	name TEXT,
	varType INTEGER,
	minValue INTEGER,
	maxValue INTEGER
);

CREATE TABLE SearchCollection (
	collectionID INTEGER,
	varID INTEGER,
	itemOrder INTEGER
);

CREATE TABLE Countries (
	ID INTEGER PRIMARY KEY,
	CountryCode TEXT,
	Country TEXT
);

CREATE TABLE ReisInfo (
	land TEXT,
	category TEXT,
	body TEXT,
	sortOrder INTEGER
);

CREATE TABLE ProductCampsites (
	EvaId INTEGER,
	ProductId INTEGER
);

-- ID, prefix, name, description, photoUrl, maxPhotos, videoUrl, lat, lon, poispread, address, city, region,
-- normalizedRegion, normalizedSearchString, normalizedDestSearchString, country, countryCode, priceInEuro, valuta, hasPrice
INSERT INTO POIs VALUES (101, 'De', 'Duinhoeve',
	'Sfeervolle boerderij achter de duinen, op fietsafstand van het strand. Drie kamers met eigen badkamer en een rijk ontbijt met producten uit de streek.',
	'http://www.photos.example/Photos/101-%d.jpg', 2, NULL, 52.6637, 4.6992, 1,
	'Duinweg 12', 'Bergen', 'Noord-Holland', 'noord-holland', 'de duinhoeve', 'bergen',
	'Nederland', 'NL', 85.0, 'EUR', 1);
INSERT INTO POIs VALUES (102, NULL, 'Logies Zeezicht',
	'Licht appartement boven de boulevard met uitzicht over zee. Ontbijt wordt op de kamer geserveerd.',
	'http://www.photos.example/Photos/102-%d.jpg', 2, NULL, 52.6199, 4.6260, 2,
	'Boulevard Noord 4', 'Egmond aan Zee', 'Noord-Holland', 'noord-holland', 'logies zeezicht', 'egmond aan zee',
	'Nederland', 'NL', 72.5, 'EUR', 1);
INSERT INTO POIs VALUES (103, 'Het', 'Veluwse Bos',
	'Houten gastenverblijf aan de rand van het Nationaal Park De Hoge Veluwe. Fietsen zijn te huur bij de receptie.',
	'http://www.photos.example/Photos/103-%d.jpg', 2, NULL, 52.1000, 5.7719, 3,
	'Dorpsstraat 51', 'Otterlo', 'Gelderland', 'gelderland', 'het veluwse bos', 'otterlo',
	'Nederland', 'NL', NULL, 'EUR', 0);
INSERT INTO POIs VALUES (104, NULL, 'Boerderij De Linde',
	'Gerestaureerde Saksische boerderij in het coulisselandschap van de Achterhoek. Gelijkvloerse kamers.',
	'http://www.photos.example/Photos/104-%d.jpg', 2, NULL, 51.9717, 6.7197, 4,
	'Lindeweg 8', 'Winterswijk', 'Gelderland', 'gelderland', 'boerderij de linde', 'winterswijk',
	'Nederland', 'NL', 65.0, 'EUR', 1);
INSERT INTO POIs VALUES (105, NULL, 'Café-Château Lüdenhof',
	'Statig landhuis met café aan de voet van de Cauberg. Ruime suites met uitzicht op het Geuldal.',
	'http://www.photos.example/Photos/105-%d.jpg', 2, NULL, 50.8652, 5.8319, 5,
	'Cauberg 27', 'Valkenburg', 'Limburg', 'limburg', 'cafe-chateau ludenhof', 'valkenburg',
	'Nederland', 'NL', 110.0, 'EUR', 1);
INSERT INTO POIs VALUES (106, NULL, 'Gastenkamers Het Begijnhof',
	'Rustige gastenkamers in een 17e-eeuws pand, op loopafstand van de Markt. Ontbijt met Belgische wafels.',
	'http://www.photos.example/Photos/106-%d.jpg', 2, NULL, 51.2022, 3.2236, 6,
	'Wijngaardstraat 9', 'Brugge', 'Vlaanderen', 'vlaanderen', 'gastenkamers het begijnhof', 'brugge',
	'België', 'BE', 95.0, 'EUR', 1);
INSERT INTO POIs VALUES (107, 'La', 'Maison du Pêcheur',
	'Oud vissershuis bij de ommuurde stad. Eenvoudige kamers, ontbijt met crêpes en zicht op de haven.',
	'http://www.photos.example/Photos/107-%d.jpg', 2, NULL, 47.8720, -3.9190, 7,
	'Quai Pénéroff 3', 'Concarneau', 'Bretagne', 'bretagne', 'la maison du pecheur', 'concarneau',
	'Frankrijk', 'FR', NULL, 'EUR', 0);
INSERT INTO POIs VALUES (108, NULL, 'Villa Les Mouettes',
	'Villa uit 1900 boven het strand van Val-André. Twee kamers en een suite met terras aan zee.',
	'http://www.photos.example/Photos/108-%d.jpg', 2, NULL, 48.5936, -2.5478, 8,
	'Rue des Horizons 14', 'Pléneuf-Val-André', 'Bretagne', 'bretagne', 'villa les mouettes', 'pleneuf-val-andre',
	'Frankrijk', 'FR', 125.0, 'EUR', 1);

-- POIValues: 3000 zip, 3010 website, 3020 e-mail, 3030 phone, 3110 facilities (HTML),
-- 4301/4302 min/max price 1 person, 4303/4304 min/max price 2 persons,
-- icons (shown iff "1"): 800 wheelchair, 802 kids, 804 no smoking, 20000 walking, 20001 cycling,
-- 20002 no kids, 20003 no dogs; 402 checked by CKE.
INSERT INTO POIValues VALUES (101, 3000, '1861 AB');
INSERT INTO POIValues VALUES (101, 3010, 'www.duinhoeve.example');
INSERT INTO POIValues VALUES (101, 3020, 'info@duinhoeve.example');
INSERT INTO POIValues VALUES (101, 3030, '072-5812345');
INSERT INTO POIValues VALUES (101, 3110, '<b>Voorzieningen</b><br>Eigen badkamer<br>Gratis wifi<br>Fietsenstalling<br>Parkeren op eigen terrein');
INSERT INTO POIValues VALUES (101, 4301, '70');
INSERT INTO POIValues VALUES (101, 4302, '80');
INSERT INTO POIValues VALUES (101, 4303, '85');
INSERT INTO POIValues VALUES (101, 4304, '99.50');
INSERT INTO POIValues VALUES (101, 802, '1');
INSERT INTO POIValues VALUES (101, 804, '1');
INSERT INTO POIValues VALUES (101, 20000, '1');
INSERT INTO POIValues VALUES (101, 20001, '1');
INSERT INTO POIValues VALUES (101, 20002, '0');
INSERT INTO POIValues VALUES (101, 20003, '1');
INSERT INTO POIValues VALUES (101, 402, '1');

INSERT INTO POIValues VALUES (102, 3000, '1931 CE');
INSERT INTO POIValues VALUES (102, 3010, 'www.logieszeezicht.example');
INSERT INTO POIValues VALUES (102, 3020, 'logies@zeezicht.example');
INSERT INTO POIValues VALUES (102, 3030, '072-5061234');
INSERT INTO POIValues VALUES (102, 3110, '<b>Voorzieningen</b><br>Zeezicht<br>Kitchenette<br>Gratis wifi');
INSERT INTO POIValues VALUES (102, 4301, '60');
INSERT INTO POIValues VALUES (102, 4302, '60');
INSERT INTO POIValues VALUES (102, 4303, '72.50');
INSERT INTO POIValues VALUES (102, 4304, '72.50');
INSERT INTO POIValues VALUES (102, 804, '1');
INSERT INTO POIValues VALUES (102, 20001, '1');
INSERT INTO POIValues VALUES (102, 20002, '0');
INSERT INTO POIValues VALUES (102, 20003, '0');

INSERT INTO POIValues VALUES (103, 3000, '6731 AV');
INSERT INTO POIValues VALUES (103, 3010, 'www.veluwsebos.example');
INSERT INTO POIValues VALUES (103, 3020, 'welkom@veluwsebos.example');
INSERT INTO POIValues VALUES (103, 3030, '0318-591234');
INSERT INTO POIValues VALUES (103, 3110, '<b>Voorzieningen</b><br>Fietsverhuur<br>Speeltuin<br>Lunchpakketten op aanvraag');
INSERT INTO POIValues VALUES (103, 802, '1');
INSERT INTO POIValues VALUES (103, 20000, '1');
INSERT INTO POIValues VALUES (103, 20001, '1');
INSERT INTO POIValues VALUES (103, 20002, '0');
INSERT INTO POIValues VALUES (103, 20003, '0');

INSERT INTO POIValues VALUES (104, 3000, '7101 NB');
INSERT INTO POIValues VALUES (104, 3020, 'boerderij@delinde.example');
INSERT INTO POIValues VALUES (104, 3030, '0543-512345');
INSERT INTO POIValues VALUES (104, 3110, '<b>Voorzieningen</b><br>Gelijkvloerse kamers<br>Aangepaste badkamer<br>Boerderijwinkel');
INSERT INTO POIValues VALUES (104, 4301, '55');
INSERT INTO POIValues VALUES (104, 4302, '55');
INSERT INTO POIValues VALUES (104, 4303, '65');
INSERT INTO POIValues VALUES (104, 4304, '75');
INSERT INTO POIValues VALUES (104, 800, '1');
INSERT INTO POIValues VALUES (104, 802, '1');
INSERT INTO POIValues VALUES (104, 20001, '1');
INSERT INTO POIValues VALUES (104, 20003, '0');

INSERT INTO POIValues VALUES (105, 3000, '6301 BT');
INSERT INTO POIValues VALUES (105, 3010, 'www.ludenhof.example');
INSERT INTO POIValues VALUES (105, 3020, 'receptie@ludenhof.example');
INSERT INTO POIValues VALUES (105, 3030, '043-6012345');
INSERT INTO POIValues VALUES (105, 3110, '<b>Voorzieningen</b><br>Lift<br>Caf&eacute; met terras<br>Wellness<br>Gratis wifi');
INSERT INTO POIValues VALUES (105, 4301, '95');
INSERT INTO POIValues VALUES (105, 4302, '120');
INSERT INTO POIValues VALUES (105, 4303, '110');
INSERT INTO POIValues VALUES (105, 4304, '145');
INSERT INTO POIValues VALUES (105, 800, '1');
INSERT INTO POIValues VALUES (105, 804, '1');
INSERT INTO POIValues VALUES (105, 20000, '1');
INSERT INTO POIValues VALUES (105, 20002, '1');
INSERT INTO POIValues VALUES (105, 20003, '1');
INSERT INTO POIValues VALUES (105, 402, '1');

INSERT INTO POIValues VALUES (106, 3000, '8000');
INSERT INTO POIValues VALUES (106, 3010, 'www.gastenkamersbegijnhof.example');
INSERT INTO POIValues VALUES (106, 3020, 'info@gastenkamersbegijnhof.example');
INSERT INTO POIValues VALUES (106, 3030, '+32 50 123456');
INSERT INTO POIValues VALUES (106, 3110, '<b>Voorzieningen</b><br>Historisch pand<br>Tuin<br>Fietsenberging');
INSERT INTO POIValues VALUES (106, 4301, '80');
INSERT INTO POIValues VALUES (106, 4302, '90');
INSERT INTO POIValues VALUES (106, 4303, '95');
INSERT INTO POIValues VALUES (106, 4304, '110');
INSERT INTO POIValues VALUES (106, 804, '1');
INSERT INTO POIValues VALUES (106, 20001, '1');
INSERT INTO POIValues VALUES (106, 20002, '1');
INSERT INTO POIValues VALUES (106, 402, '1');

INSERT INTO POIValues VALUES (107, 3000, '29900');
INSERT INTO POIValues VALUES (107, 3010, 'www.maisondupecheur.example');
INSERT INTO POIValues VALUES (107, 3020, 'contact@maisondupecheur.example');
INSERT INTO POIValues VALUES (107, 3030, '+33 2 98 123456');
INSERT INTO POIValues VALUES (107, 3110, '<b>Voorzieningen</b><br>Zicht op de haven<br>Kinderbedje op aanvraag');
INSERT INTO POIValues VALUES (107, 802, '1');
INSERT INTO POIValues VALUES (107, 20000, '1');
INSERT INTO POIValues VALUES (107, 20003, '0');

INSERT INTO POIValues VALUES (108, 3000, '22370');
INSERT INTO POIValues VALUES (108, 3010, 'www.villalesmouettes.example');
INSERT INTO POIValues VALUES (108, 3020, 'bonjour@villalesmouettes.example');
INSERT INTO POIValues VALUES (108, 3030, '+33 2 96 123456');
INSERT INTO POIValues VALUES (108, 3110, '<b>Voorzieningen</b><br>Terras aan zee<br>Lift<br>Privéparkeerplaats');
INSERT INTO POIValues VALUES (108, 4301, '110');
INSERT INTO POIValues VALUES (108, 4302, '110');
INSERT INTO POIValues VALUES (108, 4303, '125');
INSERT INTO POIValues VALUES (108, 4304, '160');
INSERT INTO POIValues VALUES (108, 800, '1');
INSERT INTO POIValues VALUES (108, 804, '1');
INSERT INTO POIValues VALUES (108, 20000, '1');
INSERT INTO POIValues VALUES (108, 20001, '1');
INSERT INTO POIValues VALUES (108, 20002, '0');
INSERT INTO POIValues VALUES (108, 20003, '1');

-- Filter tree (FilterList/FilterFragment): root collection 1000; a button item opens the collection
-- named by its maxValue. varType 6 = countries (then regions per country), 1000 = group whose options
-- are ANDed, 1002 = group whose options are ORed, 1 = option (its ID is the POIValues varID).
-- Root items have IDs below 100 (the filter bar shows the texts kept under them; 10 = countries, the key
-- the offline-map picker uses).
INSERT INTO POIVariables VALUES (10, 'Land en regio', 6, 0, 0);
INSERT INTO POIVariables VALUES (11, 'Activiteiten', 1000, 0, 1101);
INSERT INTO POIVariables VALUES (12, 'Voorzieningen', 1002, 0, 1201);
INSERT INTO POIVariables VALUES (20000, 'Wandelroutes in de buurt', 1, 0, 0);
INSERT INTO POIVariables VALUES (20001, 'Fietsroutes in de buurt', 1, 0, 0);
INSERT INTO POIVariables VALUES (800, 'Rolstoeltoegankelijk', 1, 0, 0);
INSERT INTO POIVariables VALUES (802, 'Kindvriendelijk', 1, 0, 0);
INSERT INTO POIVariables VALUES (804, 'Rookvrij', 1, 0, 0);
-- Variables that are not in the filter tree (varType 0)
INSERT INTO POIVariables VALUES (402, 'Gecontroleerd door CKE', 0, 0, 0);
INSERT INTO POIVariables VALUES (3000, 'Postcode', 0, 0, 0);
INSERT INTO POIVariables VALUES (3010, 'Website', 0, 0, 0);
INSERT INTO POIVariables VALUES (3020, 'E-mail', 0, 0, 0);
INSERT INTO POIVariables VALUES (3030, 'Telefoon', 0, 0, 0);
INSERT INTO POIVariables VALUES (3110, 'Voorzieningen (tekst)', 0, 0, 0);
INSERT INTO POIVariables VALUES (4301, 'Prijs 1 persoon vanaf', 0, 0, 0);
INSERT INTO POIVariables VALUES (4302, 'Prijs 1 persoon tot', 0, 0, 0);
INSERT INTO POIVariables VALUES (4303, 'Prijs 2 personen vanaf', 0, 0, 0);
INSERT INTO POIVariables VALUES (4304, 'Prijs 2 personen tot', 0, 0, 0);
INSERT INTO POIVariables VALUES (20002, 'Geen kinderen', 0, 0, 0);
INSERT INTO POIVariables VALUES (20003, 'Geen honden', 0, 0, 0);

INSERT INTO SearchCollection VALUES (1000, 10, 1);
INSERT INTO SearchCollection VALUES (1000, 11, 2);
INSERT INTO SearchCollection VALUES (1000, 12, 3);
INSERT INTO SearchCollection VALUES (1101, 20000, 1);
INSERT INTO SearchCollection VALUES (1101, 20001, 2);
INSERT INTO SearchCollection VALUES (1201, 800, 1);
INSERT INTO SearchCollection VALUES (1201, 802, 2);
INSERT INTO SearchCollection VALUES (1201, 804, 3);

INSERT INTO Countries VALUES (1, 'NL', 'Nederland');
INSERT INTO Countries VALUES (2, 'BE', 'België');
INSERT INTO Countries VALUES (3, 'FR', 'Frankrijk');

-- land = Countries.Country
INSERT INTO ReisInfo VALUES ('Nederland', 'Algemeen', 'Nederland is klein en vlak: met de fiets kom je overal. Winkels zijn op zondag in de meeste steden open.', 1);
INSERT INTO ReisInfo VALUES ('Nederland', 'Verkeer', 'Op snelwegen geldt overdag een maximumsnelheid van 100 km/u. Fietsers hebben vaak voorrang.', 2);
INSERT INTO ReisInfo VALUES ('België', 'Algemeen', 'In Vlaanderen spreekt men Nederlands. Neem je identiteitskaart mee.', 1);
INSERT INTO ReisInfo VALUES ('België', 'Verkeer', 'Rechts heeft voorrang, ook op veel voorrangswegen binnen de bebouwde kom.', 2);
INSERT INTO ReisInfo VALUES ('Frankrijk', 'Algemeen', 'Veel B&B''s (chambres d''hôtes) serveren op verzoek ook een table d''hôte.', 1);
INSERT INTO ReisInfo VALUES ('Frankrijk', 'Verkeer', 'Op de meeste autosnelwegen betaal je tol. Een veiligheidshesje in de auto is verplicht.', 2);

-- Product 10100 (Utils.TRIAL_PRODUCT_ID) holds every B&B
INSERT INTO ProductCampsites VALUES (101, 10100);
INSERT INTO ProductCampsites VALUES (102, 10100);
INSERT INTO ProductCampsites VALUES (103, 10100);
INSERT INTO ProductCampsites VALUES (104, 10100);
INSERT INTO ProductCampsites VALUES (105, 10100);
INSERT INTO ProductCampsites VALUES (106, 10100);
INSERT INTO ProductCampsites VALUES (107, 10100);
INSERT INTO ProductCampsites VALUES (108, 10100);
