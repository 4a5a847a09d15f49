#!/usr/bin/env python3
# Writes the bundled lookup databases assets/db/airport.db and assets/db/airlines.db with the
# tables and columns that model/Airport and model/Airline query (names in English and German).
# A small real data set. Run from the project root: python3 tools/asset-dbs.py
import os
import sqlite3

AIRPORTS = [  # iata, country, lat, lon, name en, name de, city en, city de
    ("FRA", "DE", 50.0333, 8.5706, "Frankfurt Airport", "Flughafen Frankfurt am Main", "Frankfurt", "Frankfurt am Main"),
    ("MUC", "DE", 48.3538, 11.7861, "Munich Airport", "Flughafen München", "Munich", "München"),
    ("BER", "DE", 52.3667, 13.5033, "Berlin Brandenburg Airport", "Flughafen Berlin Brandenburg", "Berlin", "Berlin"),
    ("HAM", "DE", 53.6304, 9.9882, "Hamburg Airport", "Flughafen Hamburg", "Hamburg", "Hamburg"),
    ("DUS", "DE", 51.2895, 6.7668, "Düsseldorf Airport", "Flughafen Düsseldorf", "Düsseldorf", "Düsseldorf"),
    ("STR", "DE", 48.6899, 9.2220, "Stuttgart Airport", "Flughafen Stuttgart", "Stuttgart", "Stuttgart"),
    ("CGN", "DE", 50.8659, 7.1427, "Cologne Bonn Airport", "Flughafen Köln/Bonn", "Cologne", "Köln"),
    ("LHR", "GB", 51.4700, -0.4543, "London Heathrow Airport", "Flughafen London-Heathrow", "London", "London"),
    ("CDG", "FR", 49.0097, 2.5479, "Paris Charles de Gaulle Airport", "Flughafen Paris-Charles-de-Gaulle", "Paris", "Paris"),
    ("AMS", "NL", 52.3105, 4.7683, "Amsterdam Airport Schiphol", "Flughafen Amsterdam Schiphol", "Amsterdam", "Amsterdam"),
    ("ZRH", "CH", 47.4647, 8.5492, "Zurich Airport", "Flughafen Zürich", "Zurich", "Zürich"),
    ("VIE", "AT", 48.1103, 16.5697, "Vienna International Airport", "Flughafen Wien-Schwechat", "Vienna", "Wien"),
    ("MAD", "ES", 40.4983, -3.5676, "Madrid Barajas Airport", "Flughafen Madrid-Barajas", "Madrid", "Madrid"),
    ("FCO", "IT", 41.8003, 12.2389, "Rome Fiumicino Airport", "Flughafen Rom-Fiumicino", "Rome", "Rom"),
    ("JFK", "US", 40.6413, -73.7781, "John F. Kennedy International Airport", "Flughafen New York-JFK", "New York", "New York"),
    ("ORD", "US", 41.9742, -87.9073, "Chicago O'Hare International Airport", "Flughafen Chicago O'Hare", "Chicago", "Chicago"),
    ("SFO", "US", 37.6213, -122.3790, "San Francisco International Airport", "Flughafen San Francisco", "San Francisco", "San Francisco"),
]

COUNTRIES = [  # code, en, de
    ("DE", "Germany", "Deutschland"), ("GB", "United Kingdom", "Vereinigtes Königreich"),
    ("FR", "France", "Frankreich"), ("NL", "Netherlands", "Niederlande"), ("CH", "Switzerland", "Schweiz"),
    ("AT", "Austria", "Österreich"), ("ES", "Spain", "Spanien"), ("IT", "Italy", "Italien"),
    ("US", "United States", "Vereinigte Staaten"),
]

AIRLINES = [
    ("Lufthansa", "LH"), ("Eurowings", "EW"), ("British Airways", "BA"), ("Air France", "AF"),
    ("KLM Royal Dutch Airlines", "KL"), ("Swiss International Air Lines", "LX"), ("Austrian Airlines", "OS"),
    ("Iberia", "IB"), ("ITA Airways", "AZ"), ("United Airlines", "UA"), ("American Airlines", "AA"),
    ("Delta Air Lines", "DL"),
]


def create(path, script, rows):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript(script)
    for sql, values in rows:
        db.executemany(sql, values)
    db.execute("PRAGMA user_version = 1")
    db.commit()
    db.execute("VACUUM")
    db.close()


out = os.path.join("assets", "db")
create(os.path.join(out, "airport.db"),
       "CREATE TABLE airport (iata TEXT PRIMARY KEY, country_code TEXT, lat REAL, lon REAL);"
       "CREATE TABLE name (iata TEXT, language_code TEXT, name TEXT);"
       "CREATE TABLE city (iata TEXT, language_code TEXT, name TEXT);"
       "CREATE TABLE country (country_code TEXT, language_code TEXT, name TEXT);",
       [("INSERT INTO airport VALUES (?, ?, ?, ?)", [a[:4] for a in AIRPORTS]),
        ("INSERT INTO name VALUES (?, ?, ?)", [(a[0], l, a[4 + i]) for a in AIRPORTS for i, l in enumerate(("en", "de"))]),
        ("INSERT INTO city VALUES (?, ?, ?)", [(a[0], l, a[6 + i]) for a in AIRPORTS for i, l in enumerate(("en", "de"))]),
        ("INSERT INTO country VALUES (?, ?, ?)", [(c[0], l, c[1 + i]) for c in COUNTRIES for i, l in enumerate(("en", "de"))])])
create(os.path.join(out, "airlines.db"),
       "CREATE TABLE airlines (name TEXT, iata_code TEXT);",
       [("INSERT INTO airlines VALUES (?, ?)", AIRLINES)])
